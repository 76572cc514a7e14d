/*
 * Answers Cordova bridge calls for view-controller style actions: the dismiss and pop actions send
 * the app's task to the background, while the present, push, execJSFunction and login actions are
 * only acknowledged with true. Any other action returns false.
 */
package plugins;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CommonPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean bRet = false;
        Log.d("JXG", "action:"+action);
        if(action.equals("presentViewController") || action.equals("pushViewController")) {
            final String func = args.getString(0);
            final String param = args.getString(1);
            bRet = true;
        }else if(action.equals("dismissModalViewControllerAnimated") || action.equals("popViewControllerAnimated")){
            // The true argument lets the task move back even when this activity is not the task's
            // root.
            cordova.getActivity().moveTaskToBack(true);
            bRet = true;
        }else if(action.equals("execJSFunction") || action.equals("login")){
            bRet = true;
        }

        return bRet;
    }

}
