/*
 * Opens a media path in a player: for video it first tries an activity in this app that handles a
 * custom view action, and otherwise builds an ACTION_VIEW intent with a video MIME type and hands
 * it to a chooser of outside apps. Audio skips the in-app step and goes straight to the chooser.
 * The public methods return false for an empty path or when nothing can handle the intent, and
 * true once an activity is started.
 */
package com.belrazo.binder.model.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CoreDeviceUtil {

    /**
     * Holds only static helpers, so the private constructor blocks instances.
     */
    private CoreDeviceUtil() {
    }

    /**
     * Builds a chooser listing one package-pinned copy of the intent per resolving activity,
     * skipping packages whose name contains "com.belrazo". Returns false when nothing is left to
     * offer, true once the chooser is started.
     */
    private static boolean startExternalChooser(Context context, Intent originalIntent) {
        if(originalIntent == null)
            return false;

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        // Queries with flags 0, unlike canResolveIntent, so activities that lack the default
        // category are also listed here.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(originalIntent, 0);
        if(resInfo != null && !resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // Each resolver gets its own clone, so pinning one package never changes the
                // shared original or the other copies.
                Intent i = (Intent) originalIntent.clone();
                //ignore unnamed packages and belrazo apps
                if (TextUtils.isEmpty(info.activityInfo.packageName) || info.activityInfo.packageName.contains("com.belrazo"))
                    continue;
                i.setPackage(info.activityInfo.packageName);
                targetedShareIntents.add(i);
            }
            if (targetedShareIntents.isEmpty())
                return false;
            // The first kept intent becomes the chooser's target and the rest go in as initial
            // intents, so each kept package shows once; e.g. resolvers A, com.belrazo.x, B give
            // target A and extras [B].
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), null);
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            context.startActivity(chooserIntent);
            return true;
        }
        return false;
    }

    /**
     * fileName is read only when the in-app action has no handler, so it must be non-null on that
     * path; its suffix picks the MIME type rather than the path's.
     */
    public static boolean playVideo(Context context, String path, String fileName) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        Uri uri = Uri.parse(path);

        // Check if player exists
        Intent playerIntent = new Intent("com.belrazo.binder.player.action.VIEW");
        // Pinning the intent to this app's own package limits the check below to this app's
        // activities.
        playerIntent.setPackage(context.getPackageName());
        playerIntent.setData(uri);
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The default category is needed because canResolveIntent matches with MATCH_DEFAULT_ONLY.
        playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        boolean isExists = canResolveIntent(context, playerIntent);

        if (isExists) {
            context.startActivity(playerIntent);
            return true;
        } else {
            // Find external player
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            if(fileName.toLowerCase().endsWith(".mov")){
                viewIntent.setDataAndType(uri, "video/quicktime");
            } else {
                viewIntent.setDataAndType(uri, "video/*");
            }
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return startExternalChooser(context, viewIntent);
        }
    }

    /**
     * True when at least one activity that accepts the default category matches the intent.
     */
    private static boolean canResolveIntent(Context context, Intent intent) {
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean playVideo(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        Uri uri = Uri.parse(path);

        // Check if player exists
        Intent playerIntent = new Intent("com.belrazo.binder.player.action.VIEW");
        playerIntent.setPackage(context.getPackageName());
        playerIntent.setData(uri);
        playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        boolean isExists = canResolveIntent(context, playerIntent);

        if (isExists) {
            context.startActivity(playerIntent);
            return true;
        } else {
            // Find external player
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // This overload takes the MIME choice from the path itself, so a path must end in
            // ".mov" to get video/quicktime.
            if(path.toLowerCase().endsWith(".mov")){
                viewIntent.setDataAndType(uri, "video/quicktime");
            } else {
                viewIntent.setDataAndType(uri, "video/*");
            }
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return startExternalChooser(context, viewIntent);
        }
    }

    public static boolean playAudio(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        Uri uri = Uri.parse(path);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, "audio/*");
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startExternalChooser(context, viewIntent);
    }
}
