package com.garnotra.picture;

import com.garnotra.motocity.MenuCanvas;
import com.motorola.io.FileConnection;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Ends the saving of a picture: closes the file, deletes it when the save
 * failed or was cancelled, and says how it went.
 */
public class SaveProgressListener extends ResponseHandler {
    private final FileConnection connection;
    private final OutputStream out;

    public SaveProgressListener(Displayable returnTo, FileConnection connection, OutputStream out) {
        super(returnTo);
        this.connection = connection;
        this.out = out;
    }

    /**
     * A status of 0 means the save succeeded.
     */
    public void handleResponse(NetworkTask task, AlertScreen alert) {
        alert.dismiss();
        boolean saved = 0 == task.status;
        // close is the left operand so that it always runs. It deletes the file when the save
        // failed, and a failed close turns a success into a failure.
        saved = close(!saved) && saved;
        if (saved)
            showAlert("保存成功", "图片已经被成功保存！");
        else
            showAlert("保存失败", "保存图片时出错，请稍侯再试！");
    }

    public void commandAction(Command c, Displayable d) {
        super.commandAction(c, d);
        // Returning from the progress alert cancels the save, so the partial file is deleted.
        if (MenuCanvas.instance.returnCommand == c)
            close(true);
    }

    /** Returns false when the file could not be closed or deleted. */
    private boolean close(boolean delete) {
        // The stream is closed before the file is deleted. The connection is closed even when that
        // step threw.
        boolean closed = false;
        try {
            out.close();
            if (delete)
                connection.delete();
            closed = true;
        } catch (IOException e) {
        }
        try {
            connection.close();
        } catch (IOException e) {
            closed = false;
        }
        return closed;
    }
}
