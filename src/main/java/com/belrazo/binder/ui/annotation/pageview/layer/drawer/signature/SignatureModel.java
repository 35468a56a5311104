/*
 * Keeps one user's signature strokes and stroke settings, stores them in a binary data file inside
 * a temp folder, and manages a PNG copy of the signature. The constructor builds the data and
 * image paths and loads any existing data file right away, so the getters return saved state
 * straight after construction. savePoints replaces the in-memory list and rewrites the file in the
 * same record layout that readPointsFile expects. Signature images move in and out of the per-user
 * PNG path by plain file copies.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

import android.util.Log;

import com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature.SignatureBezier.MXSignaturePoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class SignatureModel {

    /**
     * Appended directly to the folder path, so the folder path must end with a separator for the
     * file to land inside the folder.
     */
    private static String dataFileName = "belrazo_signature.data";

    private ArrayList<MXSignaturePoint> points = new ArrayList<>();


    private String cacheFilePath;

    private String tempFolderPath;

    private String signatureImageFile;

    /**
     * Zero means nothing has been saved yet; SignatureView.init keys on a zero width to keep its
     * own defaults.
     */
    private int strokeColor = 0;

    private int strokeWidth = 0;

    public SignatureModel(String tempFolderPath, String curUserId) {
        this.tempFolderPath = tempFolderPath;
        cacheFilePath = this.tempFolderPath + dataFileName;
        // For folder "/tmp/" and user "u1" this gives "/tmp/_u1_sign.png", one image path per
        // user.
        signatureImageFile = this.tempFolderPath + "_" + curUserId + "_sign.png";
        restorePoints();
    }

    private void restorePoints() {
        readPointsFile();
    }

    public void clearAllTags() {
        points.clear();
    }

    public void savePoints(ArrayList<MXSignaturePoint> points, int strokeColor, int strokeWidth) {
        // A null or empty list returns early, leaving the previous points, settings and data file
        // as they were.
        if (points == null || points.size() == 0) {
            return;
        }
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        // Copies the caller's elements into this model's own list, so later changes to the
        // caller's list don't change what is stored; the point objects themselves are shared.
        this.points.clear();
        this.points.addAll(points);

        writePointsFile();
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public ArrayList<MXSignaturePoint> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isSignatureImageExist() {
        File f = new File(signatureImageFile);
        return f.exists();
    }

    public String getSignatureImageFile() {
        return signatureImageFile;
    }

    public String getCloneSignatureFile() {
        // A random UUID name gives each call a fresh file, so callers can use or delete their copy
        // without touching the stored image.
        String tempFile = tempFolderPath + UUID.randomUUID() + ".png";
        copyImageFile(signatureImageFile, tempFile);
        return tempFile;
    }

    public void saveSignatureImage(String newFile) {
        copyImageFile(newFile, signatureImageFile);
    }

    /**
     * Failures are only logged, so callers get no signal and may go on with a path that was never
     * written.
     */
    private void copyImageFile(String from, String dest) {
        try {
            FileUtils.copyFile(new File(from), new File(dest));
        } catch (IOException ex) {
            Log.e("SignatureModel", "Error when copy file.", ex);
        }

    }


    private void writePointsFile() {
        try {

            File fCache = new File(cacheFilePath);
            if (fCache.exists()) {
                // Removes any previous file before writing.
                fCache.delete();
            }
            fCache.createNewFile();

            FileOutputStream fos = new FileOutputStream(fCache);
            DataOutputStream dos = new DataOutputStream(fos);

            // Record layout: color int, width int, point count int, then for each point x float, y
            // float, time long, begin flag, end flag.
            dos.writeInt(strokeColor);
            dos.writeInt(strokeWidth);

            Integer tagsCnt = points.size();
            dos.writeInt(tagsCnt);
            for (MXSignaturePoint p : points) {
                dos.writeFloat(p.x);
                dos.writeFloat(p.y);
                dos.writeLong(p.time);
                dos.writeBoolean(p.isBeginPoint());
                dos.writeBoolean(p.isEndPoint());
            }

            dos.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readPointsFile() {
        try {

            File fCache = new File(cacheFilePath);
            if (!fCache.exists()) {
                return;
            }

            FileInputStream fis = new FileInputStream(fCache);
            DataInputStream dos = new DataInputStream(fis);

            // Fields must be read in exactly the order writePointsFile writes them.
            strokeColor = dos.readInt();
            strokeWidth = dos.readInt();


            Integer tagsCnt = dos.readInt();
            points.clear();

            for (int i = 0; i < tagsCnt; i++) {

                float x = dos.readFloat();
                float y = dos.readFloat();
                long time = dos.readLong();
                boolean isBegin = dos.readBoolean();
                boolean isEnd = dos.readBoolean();
                MXSignaturePoint p = new MXSignaturePoint(x, y, time, isBegin, isEnd);
                points.add(p);
            }
            dos.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (EOFException e2) {
            //Arrive end of file,so just return.
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
