/*
 * Gives small XML helpers. decodeText turns UTF-8 bytes into a String and expands five named
 * entities, and escapeXml does the reverse. parseStream reads a whole stream into memory and
 * passes the bytes to parseDocument, which builds an XmlNode tree from the tags. Decoding errors
 * give null, while structural errors throw XmlException. Each tag name is the whole text between
 * the brackets, and only leaf nodes receive their raw content bytes.
 */
package com.garnotra.xml;

import com.garnotra.picture.XmlException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class XmlParser
{
	/**
	 * Decodes length bytes starting at offset. Text after '&' is collected until ';' and then
	 * replaced; an unknown entity becomes '?'. It returns null on a bad continuation byte, a
	 * nested '&', an entity name over 8 characters, or a sequence cut off by the end of the array.
	 */
	public static String decodeText(byte []utf8StringBytes,int
		offset,int length)
	{
		boolean entityFlag = false;

		String entity = null;
		
		StringBuffer stringBuffer = new StringBuffer();

		try{

			int index = offset;

			while(index < (length + offset)){
				int char4 = -1;

                int utf8FirstByte = utf8StringBytes[index++] & 0x00FF;

					if ( ( utf8FirstByte & 0x80 ) == 0 ){ 
                        //0xxxxxxx; => 1 byte

                        char4 = utf8FirstByte;

					}else if ( ( utf8FirstByte & 0xF8 ) == 0xF0 ){ 
                        //11110xxx 10xxxxxx 10xxxxxx 10xxxxxx; => 4 byte

                        int char1 = ( utf8FirstByte & 0x07 ) << 18;

                        int char2 = utf8StringBytes[index++] & 0x00FF;

                        if ( ( char2 & 0xC0 ) != 0x80 ){
                               return null;
                        }
                        char1 += ( char2 & 0x3F ) << 12;

                        char2 = utf8StringBytes[index++] & 0x00FF;

                        if ( ( char2 & 0xC0 ) != 0x80 ){
                               return null;
                        }
                        
                        char1 += ( char2 & 0x3F ) << 6;

                        char2 = utf8StringBytes[index++] & 0x00FF;

                        if ( ( char2 & 0xC0 ) != 0x80 ){
                               return null;
                        }

                        // Example: F0 9F 98 80 gives (0x1F << 12) + (0x18 << 6) + 0 = 0x1F600.
                        char4 = char1 + ( char2 & 0x3F );

					}else if ( ( utf8FirstByte & 0xF0 ) == 0xE0 ){ 
                        //1110xxxx 10xxxxxx 10xxxxxx; => 3 byte

                        int char1 = ( utf8FirstByte & 0x1F ) << 12;

                        int char2 = utf8StringBytes[index++] & 0x00FF;

                        if ( ( char2 & 0xC0 ) != 0x80 ){
                               return null;
                        }

                        char1 += ( char2 & 0x3F ) << 6;

                        char2 = utf8StringBytes[index++] & 0x00FF;

                        if ( ( char2 & 0xC0 ) != 0x80 ){
                               return null;
                        }

                        // Example: E4 B8 AD gives (4 << 12) + (0x38 << 6) + 0x2D = 0x4E2D.
                        char4 = char1 + ( char2 & 0x3F );

					}else if ( ( utf8FirstByte & 0xE0 ) == 0xC0 ){ 
                        //110xxxxx 10xxxxxx; => 2 byte

                        int char1 = ( utf8FirstByte & 0x1F ) << 6;

                        int char2 = utf8StringBytes[index++] & 0x00FF;
                        if ( ( char2 & 0xC0 ) != 0x80 ){
							return null;
                        }
                        char4 = char1 + ( char2 & 0x3F );
                    }

				// A second '&' before the ';' that ends an entity is rejected.
				if(char4 == '&'){

					if(entityFlag){//syntax error
						return null;
					}
					entityFlag = true;
					entity = "";
					continue;

				}else{
					if(entityFlag){

						if(char4 == ';'){

							if(entity.equals("lt")){
								char4 = '<';		
							}else if(entity.equals("gt")){
								char4 = '>';
							}else if(entity.equals("quot")){
								char4 = '\"';
							}else if(entity.equals("apos")){
								char4 = '\'';
							}else if(entity.equals("amp")){
								char4 = '&';
							}else{
								char4 = '?';
							}

							entityFlag = false;
							
						}else{
							entity += (char) char4;
							if(entity.length() > 8){
								return null;
							}
							continue;
						}
					}
				}

				// 0xD7C0 + (cp >> 10) equals 0xD800 + ((cp - 0x10000) >> 10); for example, 0x1F600
				// is appended as 0xD83D followed by 0xDE00.
				if(char4 > 0xFFFF){ // a surrogate pair
					stringBuffer.append((char)(0xD7C0 + (char4 >> 10)));
					char4 = 0xDC00 | (char4 & 0x3FF);
				}
				stringBuffer.append((char)char4);
			}
		}catch(Exception ex){
			// A multi-byte sequence that runs past the end of the array throws an index exception,
			// which ends up here.
			ex.printStackTrace();
			return null; // a truncated sequence
		}

		return stringBuffer.toString();
	}

	/**
	 * Encodes a String as UTF-8 and replaces the five markup characters with entity references, so
	 * "a<b" becomes the bytes of "a&lt;b". A high surrogate followed by a low one is combined and
	 * written as 4 bytes, and any other char is written as 1 to 3 bytes.
	 */
	public static byte[] escapeXml(String string)
	{
		// Sized for the common worst case of 3 bytes per char; the stream grows if entities need
		// more.
		ByteArrayOutputStream byteArrayOutputStream =
			new ByteArrayOutputStream(string.length()*3);

		// Scratch space for one character; 6 bytes fit the longest entity, "&apos;" or "&quot;".
		byte []bytes = new byte[6];

		for(int index=0;index < string.length();index++){

			int size = 0;

			int char4 = string.charAt(index);

			// Example: 0xD83D then 0xDE00 gives 0x10000 + (0x3D << 10) + 0x200 = 0x1F600, and the
			// pre-increment makes the loop skip the low unit.
			if(char4 >= 0xD800 && char4 < 0xDC00 && index + 1 < string.length()
				&& (string.charAt(index + 1) & 0xFC00) == 0xDC00){
				// a surrogate pair is one 4-byte character
				char4 = 0x10000 + ((char4 - 0xD800) << 10) + (string.charAt(++index) - 0xDC00);
			}
			
			if(char4 == '&'){

				System.arraycopy("&amp;".getBytes(), 0, bytes, 0, 5);
				size = 5;

			}else if(char4 == '<'){

				System.arraycopy("&lt;".getBytes(), 0, bytes, 0, 4);
				size = 4;

			}else if(char4 == '>'){

				System.arraycopy("&gt;".getBytes(), 0, bytes, 0, 4);
				size = 4;

			}else if(char4 == '\''){

				System.arraycopy("&apos;".getBytes(), 0, bytes, 0, 6);
				size = 6;

			}else if(char4 == '\"'){

				System.arraycopy("&quot;".getBytes(), 0, bytes, 0, 6);
				size = 6;

			}else if(char4 < 0x0080){ 
                        //0x00000000 - 0x0000007F; => 1 byte

				bytes[size++] = (byte) char4;

			}else if(char4 < 0x0800){ 
                        //0x00000080 - 0x000007FF; => 2 byte

				bytes[size++] = (byte) (((char4 >> 6) & 0x1F) | 0xC0); 
				bytes[size++] = (byte) ((char4 & 0x3F) | 0x80); 

			}else if(char4 < 0x010000){ 
                        //0x00000800 - 0x0000FFFF => 3 byte
                        
				bytes[size++] = (byte) (((char4 >> 12) & 0x0F) | 0xE0); 
				bytes[size++] = (byte) (((char4 >> 6) & 0x3F) | 0x80); 
				bytes[size++] = (byte) ((char4 & 0x3F) | 0x80); 

			}else if(char4 < 0x200000){ 
                        //0x00010000 - 0x001FFFFF => 4 byte

				bytes[size++] = (byte) (((char4 >> 18) & 0x07) | 0xF0); 
				bytes[size++] = (byte) (((char4 >> 12) & 0x3F) | 0x80); 
				bytes[size++] = (byte) (((char4 >> 6) & 0x3F) | 0x80); 
				bytes[size++] = (byte) ((char4 & 0x3F) | 0x80);
			}
			
			byteArrayOutputStream.write(bytes,0,size);

		}
		byte []utf8StringBytes =  byteArrayOutputStream.toByteArray();
		try{
			byteArrayOutputStream.close();
		}catch(IOException ex){
		}
		return utf8StringBytes;
	}

	/**
	 * Reads the stream to its end before parsing; any failure while reading or closing is rethrown
	 * as XmlException with the same message.
	 */
	public static XmlNode parseStream(InputStream inputStream) throws XmlException
	{
		byte []bytes = null;

		ByteArrayOutputStream byteArrayOutputStream = null;
		
		try{
			byteArrayOutputStream = new ByteArrayOutputStream(2048);

			byte []buffer = new byte[128];

			int bufferLength = 0;

			while(bufferLength>=0){
				byteArrayOutputStream.write(buffer,0,bufferLength);
				bufferLength = inputStream.read(buffer);
			}
			
			bytes =  byteArrayOutputStream.toByteArray();

		}catch(java.io.IOException ex){
			throw new XmlException(ex.getMessage());
		}catch(Exception ex){
			throw new XmlException(ex.getMessage());
		}finally{
			try{
				if(byteArrayOutputStream != null){
					byteArrayOutputStream.close();
				}
			}catch(java.io.IOException ex){
				throw new XmlException(ex.getMessage());
			}
		}
		
		return parseDocument(bytes);
	}

	/**
	 * Scans the bytes once, tracking where the open tag began and its length including both
	 * brackets. An opening tag adds a child under the current node. A closing tag must match the
	 * current node's name and moves back up to the parent. Closing the root ends the scan, so
	 * later bytes are ignored. Text is not decoded here; leaves keep their raw bytes.
	 */
	public static XmlNode parseDocument(byte []bytes) throws XmlException
	{
		XmlNode root = null;
		XmlNode currentContext = null;
		
		int contentBegin = 0;
		int tagBegin = -1;
		int tagLength = 0;
		String tagName ;

		for(int index = 0;index < bytes.length;index++){

			byte char4 = bytes[index];

			// Any '<' starts a new tag and discards an unfinished one.
			if(char4 == '<'){
				
				tagBegin = index;
				tagLength = 1;
				
			}else if(char4 == '>'){

				tagLength++;

				if(tagBegin < 0){
					throw new XmlException (
						"Failed to parse xml document,'>' should not be at "+index);
				}

				// "<?...?>" declarations are skipped
				if( (tagLength<4) || (bytes[tagBegin + 1] != '?') ||
					(bytes[tagBegin + tagLength - 2] != '?') ){

					// tagLength counts both brackets, so "</a>" has length 4 and its name starts
					// at tagBegin + 2 with length tagLength - 3.
					if((tagLength > 3) &&(bytes[tagBegin + 1] == '/') ){

						tagName =
							XmlParser.decodeText(bytes, tagBegin + 2, tagLength - 3);

						// An end tag that does not match the innermost open element, or that
						// arrives with nothing open, throws.
						if(  (null != currentContext) && currentContext.getTagName().equals(tagName)){

							// Only a node without children keeps the bytes between its tags; text
							// inside a node that has children is not stored.
							if(currentContext.isLeaf())
							currentContext.setContent(bytes, contentBegin,
								tagBegin - contentBegin);

							currentContext = currentContext.getParent();

							if(null == currentContext){
								break;
							}
						}else{
                            throw new XmlException("Failed to parse xml document,end tag should not be there");
						}

					}else if(tagLength > 2){

						// Example: "<item>" has tagLength 6, so the name is the 4 bytes from
						// tagBegin + 1 and content starts right after '>'.
						tagName =
							XmlParser.decodeText(bytes, tagBegin + 1, tagLength - 2);

						XmlNode newNode = new XmlNode(tagName);

						// The first opening tag becomes the root; since the loop breaks when the
						// root closes, no second top-level element is read.
						if(null == root){
							currentContext = newNode;
							root = currentContext;
						}else{
							currentContext.appendChild(newNode);
							currentContext = newNode;
						}

						contentBegin = tagBegin + tagLength;

					}else{
						throw new XmlException (
							"Failed to parse xml document,empty '<>' should not be at "+index);

					}

					// With tagBegin back at -1, a '>' in later text has no open tag and throws.
					tagBegin = -1;
				}
			}else{
				// Bytes are counted toward a tag only while one is open.
				if(tagBegin >=0){
					tagLength++;
				}
			}
		}

		// Input without any opening tag throws.
		if(null ==root){

			throw new XmlException ("Failed to parse xml document");
		}

		return root;
	}
}
