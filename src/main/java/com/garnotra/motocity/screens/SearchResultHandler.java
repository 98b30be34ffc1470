/*
 * Turns a search response into a user list screen. A failed parse, or a root other than list,
 * becomes an error alert. Otherwise the root's children are read in runs of six, and each run
 * becomes one user node on a canvas that returns to the parent screen.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Displayable;

class SearchResultHandler extends ResponseHandler {

	SearchResultHandler(Displayable parent) {
		super(parent);
	}


	public final void handleResponse(NetworkTask request, AlertScreen progress) {
		progress.dismiss();

		// The cast requires the finished task to be an HttpRequestTask.
		final XmlNode node = parseXml(((HttpRequestTask) request).getResponseBytes());
		if ((null == node) || !node.getTagName().equals("list")) {
			showAlert("错误信息", errorMessage(node));
		} else {
			UserListCanvas results = new UserListCanvas(
					UserListCanvas.TYPE_USER_LIST, parentScreen);
			// each entry is made of six consecutive nodes
			final int count = node.childCount() / 6;
			XmlNode child = node.getFirstChild();
			// Integer division drops a trailing partial run: with 13 children, count is 2 and the
			// thirteenth is never read.
			for (int i = 0; i < count; i++) {
				String id = child.getText();
				child = child.getNext();
				// The second node of a run becomes the user's own text, and the first (the id)
				// becomes its first child, followed by the third to sixth; for example, children 0
				// to 5 give user(text of 1) with children 0, 2, 3, 4, 5.
				XmlNode user = new XmlNode(child.getText());
				user.appendChild(new XmlNode(id));
				child = child.getNext();
				user.appendChild(new XmlNode(child.getText()));
				child = child.getNext();
				user.appendChild(new XmlNode(child.getText()));
				child = child.getNext();
				user.appendChild(new XmlNode(child.getText()));
				child = child.getNext();
				user.appendChild(new XmlNode(child.getText()));
				child = child.getNext();
				results.addUser(user);
			}

			MCMidlet.show(results);
		}
	}
}
