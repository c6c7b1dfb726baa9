/*
 * Runs one USSD session at a time: initiate checks the accessibility service, marks the session
 * running, arms the carrier-popup signal and starts a call intent for the encoded code. The
 * accessibility side then reports back through the controller methods, which pass screen text and
 * the carrier popup to the current session handler. respond, end and fail let the host answer or
 * close the session, and end and fail also cancel the service side. One shared instance backs both
 * the api and controller views, and static helpers check and request accessibility and overlay
 * permission.
 */
package com.mivaria.lib.libussd;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public class USSDManager implements IUSSDApi,IUSSDController {

    public static final String LOG_TAG = "USSD";

    /** Shown to the user and reported to the host app when a reply cannot be sent. */
    static final String INPUT_FAILED_MESSAGE =
            "Could not enter your input into the USSD prompt. Please try again.";

    /** Shown to the user when a session fails for a reason we could not work out. */
    static final String SERVICE_FAILED_MESSAGE =
            "Something went wrong reading the USSD screen. Please try again.";

    /**
     * Once created, getInstance also stores this object in apiInstance and controllerInstance, so
     * all three name the same manager.
     */
    private static USSDManager instance;
    private IUSSDSessionHandler sessionHandler;
    /**
     * Set by initiate and anticipate, cleared by sessionEnded and sessionFailed; isRunning()
     * additionally needs a handler.
     */
    private Boolean isRunning = false;
    private Context context;

    /**
     * Per-session helpers: phoneEvents is reset when initiate dials, carrierDialog is armed there
     * and reset when the session ends or fails.
     */
    private final PhoneEventLog phoneEvents = new PhoneEventLog();
    private final CarrierDialogSignal carrierDialog = new CarrierDialogSignal();

    /**
     * Static so code without a Context, such as EventBoundary, can reach the manager; both stay
     * null until a getter runs.
     */
    static IUSSDApi apiInstance;
    static IUSSDController controllerInstance;

    private USSDManager(Context context) {
       this.context = context;
    }

    /**
     * Whichever getter runs first creates the instance with its Context; a Context passed on any
     * later call is ignored.
     */
    public static IUSSDController getControllerInstance(Context context){
        if(controllerInstance==null){
            controllerInstance = getInstance(context);
        }
        return controllerInstance;
    }

    public static IUSSDApi getApiInstance(Context context){
        if(apiInstance==null){
            apiInstance = getInstance(context);
        }
        return apiInstance;
    }

    protected static USSDManager getInstance(Context context){
        if (instance == null){
            USSDManager newInstance = new USSDManager(context);
            instance =newInstance;
            controllerInstance  = newInstance;
            apiInstance = newInstance;
        }
        return instance;
    }

    @Override
    public boolean isRunning(){
        // After anticipate with a null handler the flag is true but this returns false, so
        // controller callbacks are dropped while respond, end and fail still act.
        return this.isRunning && sessionHandler!=null;
    }

    @Override
    public Context getContext(){
        return context;
    }



    @Override
    public void sessionResponded(String title){

        // Screen text that arrives with no running session is dropped instead of reaching a stale
        // or absent handler.
        if(!isRunning()) {
            return;
        }

        sessionHandler.onResponse(title);
    }


    @Override
    public void sessionEnded(String title){
        UssdLog.i("sessionEnded handler=" + (sessionHandler != null));
        // The flag drops first, so an end or fail called from inside onEnd returns false rather
        // than ending twice.
        isRunning = false;
        carrierDialog.reset();
        if(sessionHandler!=null){
            // The handler field is cleared before the callback runs, so a new session started from
            // onEnd keeps the handler it set.
            IUSSDSessionHandler handler = sessionHandler;
            sessionHandler = null;
            handler.onEnd(title);
        }
    }

    @Override
    public void sessionFailed(String title){
        UssdLog.i("sessionFailed handler=" + (sessionHandler != null));
        isRunning = false;
        carrierDialog.reset();
        if(sessionHandler!=null){
            IUSSDSessionHandler handler = sessionHandler;
            sessionHandler = null;
            handler.onFailed(title);
        }
    }

   

    @Override
    public void phoneEvent(CharSequence packageName, CharSequence cls){
        // Phone-package events outside a session are neither logged nor used to detect the carrier
        // popup.
        if (!isRunning()) {
            return;
        }

        String line = phoneEvents.line(packageName, cls);
        if (line != null) {
            UssdLog.i(line);
        }

        // True at most once per dial, on the first phone-package event after initiate armed the
        // signal.
        if (carrierDialog.phoneEvent(packageName)) {
            UssdLog.i("carrierDialog class=" + cls);
            sessionHandler.onCarrierDialog();
        }
    }

    @Override
    public boolean initiate(String ussdPhoneNumber,int simSlot,IUSSDSessionHandler sessionHandler){
        /**
         * Check for accessibility permission
         */
        if(!verifyAccesibilityAccess(context)) {
            // verifyAccesibilityAccess has already shown the settings dialog or a toast; the
            // exception stops the dial.
            throw new RuntimeException("Accessibility service has not been enabled");
        }

        // Stored before dialling so the handler is in place when the first accessibility events
        // arrive.
        this.sessionHandler = sessionHandler;
        initiate(ussdPhoneNumber,simSlot);

        UssdLog.i("dialed simSlot=" + simSlot);
        return true;
    }

    protected void initiate(String ussdPhoneNumber,int simSlot){
        if(ussdPhoneNumber.isEmpty())
        {
            throw  new RuntimeException("Phone number is required to initiate USSD session");
        }

        // A tel: URI treats '#' as the start of a fragment, so "*123#" is rewritten to "*123%23"
        // to keep the full code in the number.
        String encodedHash = Uri.encode("#");

        if(encodedHash!=null)
        {
            ussdPhoneNumber =  ussdPhoneNumber.replace("#", encodedHash);
        }

        Uri uri =  Uri.parse("tel:"+ussdPhoneNumber);
        if(uri==null)
        {
            throw  new RuntimeException("Failed to parse phone uri");
        }

        // Running is set and the helpers reset before startActivity, so events raised by the dial
        // are accepted, the popup signal is armed and the first event line is logged.
        isRunning = true;
        USSDService.newSession();
        carrierDialog.dialed();
        phoneEvents.reset();

        Intent callIntent = getActionCallIntent(uri,simSlot);
        context.startActivity(callIntent);
    }



    @Override
    public boolean anticipate(IUSSDSessionHandler sessionHandler){


        /**
         * Check for accessibility permission
         */
        if(!verifyAccesibilityAccess(context)) {
            throw new RuntimeException("Accessibility service has not been enabled");
        }

        // Marks a session as running without dialling, so replies and screen text are accepted for
        // a prompt that opens some other way.
        isRunning = true ;
        this.sessionHandler = sessionHandler;
        return  true;
    }




    @Override
    public boolean respond(String message){

        // Checks the raw flag rather than isRunning(), so a session started by anticipate with no
        // handler still accepts replies.
        if(!isRunning) {
            return false;
        }

        if (!USSDService.respond(message)) {
            // A reply the service could not enter fails the whole session, reaching the handler's
            // onFailed with INPUT_FAILED_MESSAGE, and the caller gets false.
            fail(INPUT_FAILED_MESSAGE);
            return false;
        }

        return true;
    }

    @Override
    public boolean end(String message){

        if(!isRunning) {
            return false;
        }
        // The service side is cancelled before the handler hears onEnd.
        USSDService.cancel();
        sessionEnded(message);
        return true;
    }

    @Override
    public boolean fail(String message){

        if(!isRunning) {
            return false;
        }
        USSDService.cancel();
        sessionFailed(message);
        return true;
    }


   

    /**
     * Returns the current state at once; a user sent to settings is not awaited, so the caller
     * must check again afterwards.
     */
    protected static boolean verifyAccesibilityAccess(Context context){
        boolean isEnabled = isAccessiblityServicesEnabled(context);


        if(!isEnabled) {
            if (context instanceof Activity) {
                openAccessibilitySettings((Activity) context);
            } else {
                Toast.makeText(context, "Accessibility service is not enabled", Toast.LENGTH_LONG).show();
            }
        }

        return isEnabled;
    }

    protected static boolean verifyOverLay(Context context){
        boolean isEnabled = Settings.canDrawOverlays(context);
        if(!isEnabled) {
            if (context instanceof Activity) {
                openOverlaySettings((Activity) context);
            } else {
                Toast.makeText(context, "Overlay permission has not been not granted", Toast.LENGTH_LONG).show();
            }
        }

        return isEnabled;
    }

    protected static void openAccessibilitySettings(Activity context){
        // Not cancellable, so the dialog closes only through its button, which opens the system
        // accessibility settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.myDialog));
        builder.setTitle("Accessibility permission required");

        int labelRes = context.getApplicationInfo().labelRes;
        String appName = context.getApplicationInfo().labelRes == 0 ? context.getApplicationInfo().nonLocalizedLabel.toString() : context.getString(labelRes);

        builder.setMessage("You must enable accessibility permissions to use Nimbalo");
        builder.setCancelable(false);
        builder.setNeutralButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                context.startActivity(settingsIntent);
            }
        });
        AlertDialog dialog = builder.create();


        if(dialog != null) {

            dialog.show();
        }
    }

    public static void openAccessibilitySettings(Activity context,int REQUEST_CODE_ACCESSIBILITY_SETTINGS, String title,String description){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.myDialog));
        builder.setTitle(title);

        int labelRes = context.getApplicationInfo().labelRes;
        String appName = context.getApplicationInfo().labelRes == 0 ? context.getApplicationInfo().nonLocalizedLabel.toString() : context.getString(labelRes);

        builder.setMessage(description);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                // Started for a result with the caller's request code, so the activity's
                // onActivityResult runs when the user comes back from settings.
                context.startActivityForResult(intent, REQUEST_CODE_ACCESSIBILITY_SETTINGS);

            }
        });

        AlertDialog dialog = builder.create();

        if(dialog != null) {
            dialog.show();
        }

    }

    protected static void openOverlaySettings(Activity context){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.myDialog));
        builder.setTitle("Overlay permission required");

        int labelRes = context.getApplicationInfo().labelRes;
        String appName = context.getApplicationInfo().labelRes == 0 ? context.getApplicationInfo().nonLocalizedLabel.toString() : context.getString(labelRes);

        builder.setMessage("You must enable overlay permissions to use Nimbalo.");
        // Unlike the accessibility dialog this one can be dismissed; its button opens the overlay
        // permission page for this app's package.
        builder.setCancelable(true);
        builder.setNeutralButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                context.startActivity(myIntent);
            }
        });
        AlertDialog dialog = builder.create();

        if(dialog != null) {
            dialog.show();
        }
    }


    /**
     * Returns one of the AccessibilityStatus strings; a missing ACCESSIBILITY_ENABLED setting is
     * read as 0 and so counts as disabled.
     */
    public static String accessibilityStatus(Context context) {
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        int enabled = Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        String enabledServices = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The settings list holds "package/class" names, such as
        // "a.b/com.mivaria.lib.libussd.USSDService".
        String component = context.getPackageName() + "/" + USSDService.class.getName();

        String state = AccessibilityStatus.of(enabled, enabledServices, component,
                USSDService.connected());

        UssdLog.i("accessibility status=" + state + " enabled=" + enabled
                + " connected=" + USSDService.connected());
        return state;
    }

    public static boolean isAccessiblityServicesEnabled(Context context)
    {
        AccessibilityManager am = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);

        if(am!=null){
            List<AccessibilityServiceInfo> serviceInfos = am
                    .getInstalledAccessibilityServiceList();

            for (AccessibilityServiceInfo service : serviceInfos) {

                // Only the first installed service whose id contains this package name is checked
                // against the enabled list; a later match is never tried.
                if(service.getId().contains(context.getPackageName())){

                    //Yes it is registered, but recheck in case the user
                    //disabled it
                    return isAccessibilitySettingsOn(context,service.getId());
                }
            }
        }


        return false;
    }

    protected static boolean isAccessibilitySettingsOn(Context context, String service) {
        int accessibilityEnabled = 0;
        try {
            // When the setting does not exist the value stays 0 and the service is reported off.
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of service ids, each
                // compared to the wanted one ignoring case.
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String componentName = splitter.next();
                    if (componentName.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    protected Intent getActionCallIntent(Uri uri,int simSlot){

        // The same simSlot value is stored under every one of these keys on the call intent.
        String[] extras = new String[]{"extra_asus_dial_use_dualsim", "com.android.phone.extra.slot", "slot", "simslot", "sim_slot", "subscription",
                "Subscription", "phone", "com.android.phone.DialingMode", "simSlot", "slot_id", "simId", "simnum", "phone_type", "slotId", "slotIdx"
        };

        Intent intent = new Intent("android.intent.action.CALL", uri);
        // NEW_TASK lets the call start from a Context that is not an Activity, such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.phone.force.slot", true);
        intent.putExtra("Cdma_Supp", true);

        //Add all extras to intent
        for (String key : extras) {
            intent.putExtra(key, simSlot);
        }


        //Pick the phone account of the requested slot, when there is one
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

        if(telecomManager!=null){
            List<PhoneAccountHandle> phoneAccountHandles = telecomManager.getCallCapablePhoneAccounts();
            // The account is picked by position: simSlot 1 with two call-capable accounts selects
            // the second one, while with a single account no handle is added.
            if (phoneAccountHandles != null && phoneAccountHandles.size() > simSlot) {
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandles.get(simSlot));
            }
        }

        return  intent;
    }



    /**
     * Callbacks for the host; onCarrierDialog has an empty default, so handlers need only the
     * other three.
     */
    public interface IUSSDSessionHandler {
        void onResponse(String message );
        void onFailed(String message);
        void onEnd(String message);
        
        default void onCarrierDialog() {}
    }
}
