package com.jallafen.android.common.caches;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The workout being logged, serialized to a file in the app's files directory so it can be resumed
 * after a restart.
 */
public class InProgressWorkoutFormCache {

    private static InProgressWorkoutFormCache instance;

    public static synchronized InProgressWorkoutFormCache getSharedInstance() {
        if (instance == null) {
            instance = new InProgressWorkoutFormCache();
        }

        return instance;
    }

    private File file() {
        // One fixed file, so only one workout in progress is kept at a time.
        return new File(Application.getInstance().getFilesDir(), "in_progress_workout.ser");
    }

    public synchronized void setData(UserWorkoutFormObject form) {
        // Replaces any form saved before.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(form);
        } catch (Exception e) {
            // Deleted on failure so a partly written file is never read back.
            file().delete();
        }
    }

    /**
     * Null when nothing is saved or the saved form cannot be read back (e.g. after an update that
     * changed the form classes).
     */
    public synchronized UserWorkoutFormObject getData() {
        if (!file().exists()) {
            return null;
        }

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file()))) {
            return (UserWorkoutFormObject) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void erase() {
        file().delete();
    }
}
