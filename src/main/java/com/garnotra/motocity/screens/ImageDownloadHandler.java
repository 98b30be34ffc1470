/*
 * Handles the reply to an image download. It dismisses the progress screen and decodes the
 * returned bytes. On success it opens a PhotoSaveCanvas with the image, the raw bytes and a
 * LayerInfo built from the stored name and the response position; otherwise it shows an alert.
 */
package com.garnotra.motocity.screens;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.net.HttpRequestTask;
import com.garnotra.picture.AlertScreen;
import com.garnotra.picture.NetworkTask;
import com.garnotra.picture.ResponseHandler;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

class ImageDownloadHandler extends ResponseHandler implements
	CommandListener {
	private final String imageName;
	private final ItemListScreen parentForm;

	ImageDownloadHandler(String name, ItemListScreen parentForm, Displayable parent) {
		super(parent);
		imageName = name;
		this.parentForm = parentForm;
	}

	public final void handleResponse(NetworkTask request, AlertScreen progress) {
		progress.dismiss();

		String errAlert = null;
		final HttpRequestTask task = (HttpRequestTask) request;

		// Decoding is tried only when the server status is 0 and bytes came back; any other case
		// takes its message from the parsed XML reply.
		if ((0 == task.motoCityStatus)
			&& (null != task.getResponseBytes())) {
			byte[] bytes = task.getResponseBytes();
			Image image = null;
			try {
				image = Image.createImage(bytes, 0, bytes.length);
			} catch (Exception e) {
				// invalid image data is reported below
			}
			if (image != null) {
				// The positions are shifted by 23 and -7 and then cast to byte, so results outside
				// -128..127 wrap around.
				LayerInfo item = new LayerInfo(imageName,
					(byte) (task.positionX + 23),
					(byte) (task.positionY - 7), false);
				MCMidlet.show(new PhotoSaveCanvas(image, bytes, item,
					parentForm, parentScreen));
			} else {
				errAlert = "图片格式不正确，图片显示失败！";
			}
		} else {
			errAlert = errorMessage(parseXml(task.getResponseBytes()));
		}
		if (errAlert != null) {
			showAlert("下载失败", errAlert);
		}
	}

}
