/*
 * Represents an XML element as a tree node: children form a doubly linked list with first and last
 * pointers and a parent link, and leaf text is kept as escaped bytes. setText escapes through
 * XmlParser and getText decodes, while toBytes serializes the subtree recursively. A node with
 * children is written with its children only, so content on a non-leaf is not output.
 */
package com.garnotra.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class XmlNode
{
    protected String  tagName;
    /**
     * Holds escaped bytes; null means no text.
     */
    protected byte[]  content;

    protected XmlNode parent = null;
    protected XmlNode previous = null;
    protected XmlNode next = null;
    
    protected XmlNode firstChild = null;
    protected XmlNode lastChild = null;
    
    /**
     * Counts by walking the sibling list, so cost grows with the number of children.
     */
    public int childCount() {
        XmlNode node = firstChild;
        int count = 0;
        while (null != node) {
            count ++;
            node = node.getNext();
        }
        return count;
    }
    
    public XmlNode(String tag)
    {
        tagName = tag;
        content = null;
    }
    
    public XmlNode(String tag, String text)
    {
        tagName = tag;
        setText(text);
    }

    public XmlNode(String tag, byte[] data)
    {
        tagName = tag;
        
        if (null == data)
            content = null;
        else
            this.setContent(data, 0, data.length);
    }
    
    public XmlNode(String tag, byte[] data, int offset, int len)
    {
        tagName = tag;
        setContent(data, offset, len);
    }

    public String getTagName()
    {
        return tagName;
    }
    
    public String getText()
    {
        String text;

        if (null == content)
            text = "";
        else
        {
            // A null decode result is reported as an empty string, so getText never returns null.
            text = XmlParser.decodeText(content, 0, content.length);
            if (null == text)
                text = "";
        }
        
        return text;
    }

    public void setContent(byte[] data, int offset, int len)
    {
        // A zero or negative length clears the content instead of storing an empty array; the
        // bytes are copied, so later changes to data do not affect the node.
        if (len > 0)
        {
            content = new byte[len];
            System.arraycopy(data, offset, content, 0, len);
        }
        else
            content = null;
    }

    public void setText(String text)
    {
        content = null == text ? null : XmlParser.escapeXml(text);
    }
    
    public byte[] getContent() {
        return content;
    }

    public boolean isRoot() {
        return parent == null;
    }
    
    public boolean isLeaf() {
        return firstChild == null;
    }
    
    public boolean hasNextSibling() {
        return next != null;
    }
    
    public Object clone()
    {
       XmlNode obj, child = null;
       
       // The byte-array constructor copies content, so the clone shares no bytes or links with
       // this tree; children are cloned recursively in order.
       obj = new XmlNode(tagName, content);
       if (!isLeaf())
           for (child = this.getFirstChild(); null != child; child = child.getNext())
               obj.appendChild((XmlNode) child.clone());
       
       return obj;
    }
    
    protected void setParent(XmlNode node) {
        parent = node;
    }

    public XmlNode getParent() {
        return parent;
    }
    
    public XmlNode getPrevious() {
        return previous;
    }
    
    public XmlNode getNext() {
        return next;
    }
    
    public  XmlNode getFirstChild() {
        return firstChild;
    }

    public  XmlNode getLastChild() {
        return lastChild;
    }

    public XmlNode getRoot() {
        XmlNode node = this;
        
        if (null != node)
            while (!node.isRoot())
                node = node.getParent();
        return node;
    }

    public void prependChild(XmlNode child) {
        // Old sibling links are dropped without updating the list the child was in, so a child
        // should be removed from its old parent first.
        child.next = null;
        child.previous = null;
        child.parent = this;
        
        if (firstChild == null)
            lastChild = child;
        else
            firstChild.previous = child;
        
        // When the list was empty this sets next to null and the child becomes both first and
        // last.
        child.next = firstChild;
        firstChild = child;
    }

    public void appendChild(XmlNode child) {
        child.next = null;
        child.previous = null;
        child.parent = this;
        
        if (lastChild == null)
            firstChild = child;
        else
            lastChild.next = child;
        
        child.previous = lastChild;
        lastChild = child;
    }
    
    /**
     * Returns the child when it is found among this node's children, or null otherwise; the
     * removed child keeps its own parent and sibling links.
     */
    public XmlNode removeChild(XmlNode child) {
        XmlNode node = firstChild;
        
        while (node != null && node != child)
            node = node.next;
        
        if (null != node) {
            XmlNode next = child.next, previous = child.previous;
            
            if (previous != null)
                previous.next = next;
            else
                firstChild = next;
            
            if (next != null)
                next.previous = previous;
            else
                lastChild = previous;
        }
            
        return node;
    }
    
    public void clearChildren() {
        // Only the two end pointers are cleared; the former children keep their parent and sibling
        // links.
        firstChild = lastChild =  null;
    }
    
    /**
     * after must already be a child of this node; lastChild is unchanged because after stays
     * behind the new node.
     */
    public void insertBefore(XmlNode after, XmlNode node) {
        XmlNode previous = after.previous;
        
        node.previous = previous;
        if (previous != null)
            previous.next = node;
        else
            firstChild = node;
        node.next = after;
        after.previous = node;
        node.parent = this;
    }

    public void insertAfter(XmlNode previous, XmlNode node) {
        XmlNode next = previous.next;
        
        node.next = next;
        if (next != null)
            next.previous = node;
        else
            lastChild = node;
        node.previous = previous;
        previous.next = node;
        node.parent = this;
    }

    /**
     * Zero-based; an index at or past the child count gives null, and a negative index returns the
     * first child.
     */
    public XmlNode getChild(int index) {
        XmlNode child = firstChild;
        int i = 0;
        
        while (child != null && i < index) {
            child = child.next;
            i++;
        }
        
        return child;
    }
    
    public XmlNode getChild(String name) {
        XmlNode child = firstChild;
        
        // Returns the first child with that tag, or null.
        while (child != null && !child.tagName.equals(name))
            child = child.next;
        
        return child;
    }
    
    /**
     * Returns the serialized subtree, or null if writing fails.
     */
    public byte[] toBytes()
    {
        ByteArrayOutputStream out = null;
        byte[]  buf;
        
        try {
            try {
                out = new ByteArrayOutputStream(1024);
                writeTo(out);
                buf = out.toByteArray();
            } catch (IOException e) {
                buf = null;
            }
        } finally {
            try {
                if (null != out)
                    out.close();
            } catch (IOException e) {
            }
        }
        
        return buf;
    }
    
    private void writeTo(ByteArrayOutputStream out) throws IOException
    {
        // Example: a node a with one child b whose content is the bytes of x gives
        // <a><b>x</b></a>; tag names are escaped each time they are written.
        out.write('<');
        out.write(XmlParser.escapeXml(tagName));
        out.write('>');
        if (!isLeaf()) {
            for (XmlNode node = firstChild; node != null; node = node.next)
                node.writeTo(out);
        } else if (null != content)
            out.write(content);

        out.write('<'); out.write('/');
        out.write(XmlParser.escapeXml(tagName));
        out.write('>');
    }
}
