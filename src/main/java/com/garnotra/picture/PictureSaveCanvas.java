/*
 * Shows an image centred on white and saves it as a file on the phone. Pressing Save on the canvas
 * opens a form asking for a name. Pressing Save on that form calls saveFile, which creates the
 * file under the picture folder. On success, the open stream goes to an ImageSaveTask, shown on an
 * AlertScreen, with a SaveProgressListener following its progress. The task receives the raw bytes
 * if the second constructor supplied them, and the Image otherwise; the extension defaults to
 * .gif.
 */
package com.garnotra.picture;

import com.garnotra.motocity.MCMidlet;
import com.garnotra.motocity.MenuCanvas;
import com.motorola.io.FileConnection;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class PictureSaveCanvas extends Canvas implements CommandListener
{
	final private Image image;

	private byte []imageBytes;

	final private Displayable parentDisplayable;

	private Form nameForm = null;

	final public Command saveCommand = 
		new Command("保存", Command.OK,1);

	/**
	 * When true, Back and the end of a save lead to parentDisplayable; when false, they lead back
	 * to this canvas.
	 */
	final private boolean returnToSelf;

	private String fileExtension;
	
	private FileConnection fileConnection;
	
	private OutputStream fileOutputStream;

	public PictureSaveCanvas(Image image,boolean returnToSelf,
		Displayable parentDisplayable)
	{
		this.image = image;
		this.returnToSelf = returnToSelf;

		imageBytes = null;
		this.parentDisplayable = parentDisplayable;
		fileExtension = ".gif";
		
		addCommand(MenuCanvas.instance.backCommand);
		addCommand(saveCommand);
		setCommandListener(this);
	}
	
	public PictureSaveCanvas(Image image,boolean returnToSelf,
		Displayable parentDisplayable, byte[] bs, String ext)
	{
		this(image,returnToSelf,parentDisplayable);
		this.imageBytes = bs;
		this.fileExtension = ext;
	}

	public final void paint(Graphics g)
	{
		final int width = getWidth();
		final int height = getHeight();
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.drawImage(image, width/2, height/2, Graphics.HCENTER|Graphics.VCENTER);
	}

	public final void commandAction(Command command, Displayable d)
	{
		if(MenuCanvas.instance.backCommand == command){

			// Back from the canvas, or any Back when returnToSelf is true, shows the parent; Back
			// from the name form otherwise returns to the canvas.
			MCMidlet.show(( returnToSelf||(this == d) ) ? 
				parentDisplayable : this);

		}else if(saveCommand == command){
			// Save works in two steps: from the canvas it asks for a name, and from the name form
			// it writes the file.
			if(this == d){

				showNameForm();

			}else{
				// saveFile leaves fileConnection and fileOutputStream open for the listener and
				// the task; the task is started only after the alert is shown.
				if(saveFile()){

                    SaveProgressListener listener = new SaveProgressListener(
                        returnToSelf ? parentDisplayable : this,
                        fileConnection, fileOutputStream);
					final ImageSaveTask imageSaveTask =
						(null == imageBytes) ?
						new ImageSaveTask(image, fileOutputStream) :
						new ImageSaveTask(imageBytes, fileOutputStream);

					AlertScreen alert = new AlertScreen("保存图片", null, imageSaveTask, listener);
					alert.addCommand(MenuCanvas.instance.returnCommand);
					alert.setCommandListener(listener);
					alert.setTaskListener(listener);
					MCMidlet.show(alert);
					imageSaveTask.execute();
				}
			}

		}else if(MenuCanvas.instance.okCommand == command){
			// Shows the existing name form again; nameForm stays null until showNameForm has run.
			MCMidlet.show(nameForm);
		}
	}

	/**
	 * Builds a new form each time, so no earlier name is kept; the field accepts up to 16
	 * characters.
	 */
	public final void showNameForm()
	{
		
		nameForm = new Form("保存");

		TextField nameTextField = new TextField("文件名称",null,16,TextField.ANY);

		nameForm.append(nameTextField);

		nameForm.addCommand(saveCommand);
		nameForm.addCommand(MenuCanvas.instance.backCommand);
		nameForm.setCommandListener(this);	
		MCMidlet.show(nameForm);
	}

	/**
	 * Returns true with the file created and its stream open, or false after showing an error
	 * dialog. An empty name after trimming, an existing file (the field is then cleared) or an
	 * IOException each cause an error. For example, "cat" with the default extension becomes
	 * cat.gif in the picture folder.
	 */
	public final boolean saveFile()
	{		
		fileConnection = null;
		fileOutputStream = null; 
		String errorMsg = null;
		
		TextField nameTextField = (TextField)nameForm.get(0);
		String fileName = nameTextField.getString().trim();

		if(0 == fileName.length()){

			errorMsg = "文件名称不能为空，请返回后重新输入！";

		}else{
			fileName += fileExtension;

			try {
				fileConnection = (FileConnection)
					Connector.open("file:///a/mobile/picture/" + fileName);

				if( fileConnection.exists() ){
					errorMsg = "文件 \"" + fileName +
						"\"已经存在，请重新填写文件名！";
					nameTextField.setString("");
				}else{
					fileConnection.create();
					fileOutputStream = fileConnection.openOutputStream();
				}

			} catch (IOException ex) {
				errorMsg = "创建文件时出错！";
			}
		}
		
		if(null != errorMsg){
			MenuCanvas.showOkDialog("错误信息", errorMsg ,this);
			
			// If an output stream was opened, it is closed and the new file deleted before the
			// connection is closed.
			if(null != fileOutputStream){
				try {
					fileOutputStream.close();
					fileConnection.delete();
				} catch (IOException ex) {
				}
			}
			if(null != fileConnection){
				try {
					fileConnection.close();
				} catch (IOException ex) {
				}
			}
		}
		return (null == errorMsg);
	}
}
