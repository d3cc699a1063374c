/*
 * Opens Facebook game-request and Open Graph share dialogs on behalf of native code and reports
 * each dialog's outcome back through onDialogCompletes, keyed by a per-dialog id. Each show method
 * bumps the shared static dialogId counter and captures the new value. It posts a Runnable that
 * builds the content, registers a result handler carrying that id on
 * FacebookService.callbackManager, and shows the dialog. It returns to the caller at once, before
 * the dialog appears. The handlers map cancel, error and success to the three Error_ codes, and
 * only a successful game request carries recipient ids.
 */
package com.gallador.netgameskit.social.facebook;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

import java.util.Arrays;
import java.util.List;

public class FacebookDialog {

    /**
     * Puts the delimiter between elements only, never before the first or after the last;
     * {"a","b","c"} with "," gives "a,b,c", a one-element array gives that element, and an empty
     * array gives "". A null element is appended as the text "null" by StringBuilder.
     */
    public static String join(final String[] strings, final String deliminator) {
        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (final String s : strings) {
            if (first) {
                first = false;
            } else {
                builder.append(deliminator);
            }
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * Implemented in native code; errorCode is one of the Error_ constants below and recipients is
     * null unless a game request succeeded with at least one recipient.
     */
    public static native void onDialogCompletes(int dialogId, int errorCode, String[] recipients);

    public static final int Error_None = 0;
    public static final int Error_Generic = -1;
    public static final int Error_UserCancel = 1;

    public static final String LOG_TAG = "FacebookDialog_java";

    /**
     * Pre-incremented before use, so the first dialog opened gets id 2, the next 3, and so on.
     */
    public static int dialogId = 1;

    /**
     * Holds the id of one game-request dialog so its outcome can be matched to the id returned by
     * showGameRequest.
     */
    static class GameRequestResultHandler implements FacebookCallback<GameRequestDialog.Result> {

        public int id;

        public GameRequestResultHandler(int id){
            this.id=id;
        }

        /**
         * Returns null for both a null result and an empty recipient list, so native code sees no
         * difference between "no result" and "nobody selected".
         */
        private String[] getResultRecipients(GameRequestDialog.Result result){
            if (result == null)
                return null;

            final List<String> toList = result.getRequestRecipients();
            if(toList == null || toList.size() == 0)
                return null;

            // An array of exactly the list's size is filled in place by toArray and returned.
            final String[] toArr = new String [toList.size()];
            return toList.toArray(toArr);
        }

        @Override
        public void onCancel() {
            onDialogCompletes(this.id, Error_UserCancel, null);
        }

        @Override
        public void onError(final FacebookException error) {
            onDialogCompletes(this.id, Error_Generic, null);
        }

        @Override
        public void onSuccess(final GameRequestDialog.Result result) {
            final String[] to = getResultRecipients(result);
            onDialogCompletes(this.id, Error_None, to);
        }
    }

    /**
     * Share results carry no recipients, so success always reports null for them.
     */
    static class ShareResultHandler implements FacebookCallback<Sharer.Result> {

        public int id;

        public ShareResultHandler(int id){
            this.id=id;
        }

        @Override
        public void onCancel() {
            onDialogCompletes(this.id, Error_UserCancel, null);
        }

        @Override
        public void onError(final FacebookException error) {
            onDialogCompletes(this.id, Error_Generic, null);
        }

        @Override
        public void onSuccess(final Sharer.Result result) {
            onDialogCompletes(this.id, Error_None, null);
        }
    }

    /**
     * filterType 1 limits the friend picker to app users and 2 to non-users, while any other value
     * sets no filter. actionType 1 is SEND and 2 is ASKFOR, while any other value leaves the
     * action unset. recipients may be null.
     */
    public static int showGameRequest(final String title,
                                      final String message,
                                      final String data,
                                      final String [] recipients,
                                      final int filterType,
                                      final int actionType) {
        //Increment our dialog id
        final int id = ++dialogId;

        // The content and dialog are built inside the Runnable on the GL thread, so the captured
        // id, not a later counter value, identifies this dialog's result.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                final GameRequestContent.Builder builder = new GameRequestContent.Builder();

                builder.setTitle(title)
                        .setMessage(message)
                        .setData(data);

                // Determine filter type
                switch (filterType)
                {
                    // For example, filterType 0 or 3 matches no case and the request goes out
                    // without a filter.
                    case 1:
                        builder.setFilters(GameRequestContent.Filters.APP_USERS);
                        break;
                    case 2:
                        builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
                        break;
                }

                // Determine action type
                GameRequestContent.ActionType actionTypeEnum = null;
                switch (actionType)
                {
                    case 1:
                        actionTypeEnum = GameRequestContent.ActionType.SEND;
                        break;
                    case 2:
                        actionTypeEnum = GameRequestContent.ActionType.ASKFOR;
                        break;
                }
                // The action type is only set when the code was 1 or 2, so the builder keeps its
                // default otherwise.
                if (actionTypeEnum != null)
                    builder.setActionType(actionTypeEnum);

                // Recipients
                if(recipients != null) {
                    // Arrays.asList wraps the given array as a fixed-size list rather than copying
                    // it.
                    builder.setRecipients(Arrays.asList(recipients));
                }

                final GameRequestContent content = builder.build();

                final GameRequestDialog dialog = new GameRequestDialog(ActivityLocator.getActivity());
                // This is the callback manager created in FacebookService.onCreate; the dialog's
                // activity result is routed back through it in FacebookService.onActivityResult.
                final CallbackManager callbackManager = FacebookService.callbackManager;
                dialog.registerCallback(callbackManager, new GameRequestResultHandler(id));
                dialog.show(content);
            }
        };

        //Call Runnable r on the GL thread.
        ThreadHelper.callOnGLThread(r);

        // Returns the counter's current value to the caller as the dialog's id.
        return dialogId;
    }

    /**
     * Builds one Open Graph object from the title, description, URL, image and objectType, and
     * wraps it in an action of actionType stored under the property objectName. Shows it as share
     * content previewing that property.
     */
    public static int showShare(final String contentTitle,
                                final String contentDescription,
                                final String contentUrl,
                                final String imageUrl,
                                final String actionType,
                                final String objectName,
                                final String objectType)
    {
        //Increment our dialog id
        final int id = ++dialogId;

        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Create the object
                final ShareOpenGraphObject.Builder objectBuilder = new ShareOpenGraphObject.Builder();
                // Each og: key is set even when the argument is null; how the SDK treats null
                // values is up to the builder.
                objectBuilder.putString("og:title", contentTitle);
                objectBuilder.putString("og:description", contentDescription);
                objectBuilder.putString("og:url", contentUrl);
                objectBuilder.putString("og:image", imageUrl);
                objectBuilder.putString("og:type", objectType);

                final ShareOpenGraphObject object = objectBuilder.build();

                // Create the action
                final ShareOpenGraphAction.Builder actionBuilder = new ShareOpenGraphAction.Builder();
                actionBuilder.putString("og:type", actionType);
                // The object is stored under objectName, and the same name is later given as the
                // preview property so the dialog previews this object.
                actionBuilder.putObject(objectName, object);

                final ShareOpenGraphAction action = actionBuilder.build();

                // Create the content
                final ShareOpenGraphContent.Builder contenBuilder = new ShareOpenGraphContent.Builder();
                contenBuilder.setPreviewPropertyName(objectName);
                contenBuilder.setAction(action);

                final ShareOpenGraphContent content = contenBuilder.build();

                // Create the dialog
                final ShareDialog dialog = new ShareDialog(ActivityLocator.getActivity());
                final CallbackManager callbackManager = FacebookService.callbackManager;
                dialog.registerCallback(callbackManager, new ShareResultHandler(id));
                // The web mode is requested explicitly instead of letting the SDK pick between the
                // native app and the web dialog.
                dialog.show(content, ShareDialog.Mode.WEB);
            }
        };

        //Call Runnable r on the Activity's UI thread.
        ThreadHelper.callOnUIThread(r);

        // As in showGameRequest, the counter's value is returned immediately while the dialog
        // opens later on the UI thread.
        return dialogId;
    }

}
