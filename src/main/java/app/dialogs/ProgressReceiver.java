/*
 * Receives progress results from the service for one FileOperationDialog. For result code 28382 it
 * reads the counts, an optional error and the object name. It records the error first and then
 * updates progress, so the error is counted before the final status is built. Other codes are
 * ignored.
 */
package app.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ProgressReceiver extends ResultReceiver {
    final FileOperationDialog owner;

    ProgressReceiver(FileOperationDialog owner, Handler handler) {
        super(handler);
        this.owner = owner;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Progress report of the running operation
        if(resultCode == 28382) {
            int finished = resultData.getInt("finished");
            int successes = resultData.getInt("successes");
            int total = resultData.getInt("total");
            String error = resultData.getString("error");
            String objectname = resultData.getString("objectname", "");
            if(error != null) {
                owner.addError(objectname, error);
            }
            owner.updateProgress(finished, successes, total, objectname);
        }
    }
}
