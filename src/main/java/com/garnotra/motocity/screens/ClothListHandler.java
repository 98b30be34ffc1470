package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;
import com.garnotra.xml.XmlNode;

import javax.microedition.lcdui.Displayable;

class ClothListHandler extends ResponseHandler {

	ClothListHandler(Displayable parent) {
		super(parent);
	}


	public final void handleResponse(NetworkTask request, AlertScreen progress) {
		progress.dismiss();

		final XmlNode node = parseXml(((HttpRequestTask) request).getResponseBytes());
		if ((null == node) || !node.getTagName().equals("list")) {
			showAlert("错误信息", errorMessage(node));
		} else {
			UserListCanvas favorites = new UserListCanvas(
					(short) 0, parentScreen);
			// each entry is made of six consecutive nodes
			final int count = node.childCount() / 6;
			XmlNode favorite = node.getFirstChild();
			for (int i = 0; i < count; i++) {
				String id = favorite.getText();
				favorite = favorite.getNext();
				XmlNode clothNode = new XmlNode(favorite.getText());
				clothNode.appendChild(new XmlNode(id));
				favorite = favorite.getNext();
				clothNode.appendChild(new XmlNode(favorite.getText()));
				favorite = favorite.getNext();
				clothNode.appendChild(new XmlNode(favorite.getText()));
				favorite = favorite.getNext();
				clothNode.appendChild(new XmlNode(favorite.getText()));
				favorite = favorite.getNext();
				clothNode.appendChild(new XmlNode(favorite.getText()));
				favorite = favorite.getNext();
				favorites.addUser(clothNode);
			}

			MCMidlet.show(favorites);
		}
	}
}
