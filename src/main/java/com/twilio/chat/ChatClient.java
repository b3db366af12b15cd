package com.twilio.chat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.getkeepsafe.relinker.ReLinker;
import com.twilio.chat.internal.CallbackListenerForwarder;
import com.twilio.chat.internal.ChatClientListenerForwarder;
import com.twilio.chat.internal.JSONObjectUtils;
import com.twilio.chat.internal.StatusListenerForwarder;
import com.twilio.chat.internal.Utils;
import com.twilio.messaging.internal.Logger;
import com.twilio.messaging.internal.ProxyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java side of a client whose state lives in native code and is addressed through nativeHandle.
 * Instances are built only by create, which returns nothing; the client reaches the caller through
 * the listener. Methods guarded by checkDisposed still run after dispose, because that guard only
 * logs; shutdown and dispose themselves skip their native calls then.
 */
public final class ChatClient implements Disposable {


    /**
     * Device and app description handed to nativeCreate once, at construction. env and envv stay
     * null unless set with Properties.Builder._sysPropSet. app and appv come from there when set,
     * and otherwise from the context.
     */
    private static class ClientMetadata {
        public String env;
        public String envv;
        public String os;
        public String osv;
        public String osa;
        public String dev;
        public String devv;
        public String devt;
        public String app;
        public String appv;
        public String sdk;
        public String sdkv;

        public String getEnv() {return env;}
        public String getEnvv() {return envv;}
        public String getOs() {return os;}
        public String getOsv() {return osv;}
        public String getOsa() {return osa;}
        public String getDev() {return dev;}
        public String getDevv() {return devv;}
        public String getDevt() {return devt;}
        public String getApp() {return app;}
        public String getAppv() {return appv;}
        public String getSdk() {return sdk;}
        public String getSdkv() {return sdkv;}
    }

    private static final Logger logger = Logger.getLogger(ChatClient.class);

    private static volatile boolean libraryIsLoaded = false;

    /**
     * Loads the native library at most once per process. Synchronized so two clients created at
     * once cannot both load it. The application context is used so no activity is retained. Must
     * run before any native method of this class, including nativeSetLogLevel.
     */
    private static synchronized void loadNativeLibraries(final Context context) {
        if (false == libraryIsLoaded) {
            ReLinker.loadLibrary(context.getApplicationContext(), "twilio-chat-native");
            libraryIsLoaded = true;
        }
    }

    /**
     * LogLevel values are the same as Android.util.Log methods.
     */
    public static final class LogLevel {
        public static final int VERBOSE = 2;
        public static final int DEBUG = 3;
        public static final int INFO = 4;
        public static final int WARN = 5;
        public static final int ERROR = 6;
        public static final int ASSERT = 7;
        /**
         * SILENT has no android.util.Log counterpart; it is one above ASSERT.
         */
        public static final int SILENT = 8;
    }

    /**
     * fromInt matches on these numbers, so renumbering changes which int maps to which state. An
     * int with no match throws IllegalStateException.
     */
    public enum ConnectionState {
        CONNECTING(0),
        CONNECTED(1),
        DISCONNECTED(2),
        DENIED(3),
        ERROR(4),
        FATAL_ERROR(5);

        private final int value;
        private ConnectionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ConnectionState fromInt(int value) {
            for (ConnectionState t : ConnectionState.values()) {
                if (t.getValue() == value) return t;
            }
            throw new IllegalStateException("Invalid value " + value + " for ConnectionState");
        }
    }

    /**
     * As with ConnectionState, fromInt matches on these numbers and throws IllegalStateException
     * for any other int.
     */
    public enum SynchronizationStatus {
        STARTED(0),
        CHANNELS_COMPLETED(1),
        COMPLETED(2),
        FAILED(3);

        private final int value;
        private SynchronizationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SynchronizationStatus fromInt(int value) {
            for (SynchronizationStatus t : SynchronizationStatus.values()) {
                if (t.getValue() == value) return t;
            }
            throw new IllegalStateException("Invalid value " + value + " for SynchronizationStatus");
        }
    }

    /**
     * The same string is logged by dumpSdkVersion and sent to native code as metadata sdkv.
     */
    public static String getSdkVersion() {
        return "6.2.1-3445fec1";
    }

    /**
     * Logs the Chat SDK version at INFO level, regardless of the current log level.
     */
    private static synchronized void dumpSdkVersion() {
        // Forces INFO for one line so the version is logged even when the level is WARN or above,
        // then restores the saved level. Synchronized so two concurrent calls cannot save each
        // other's temporary level as the one to restore.
        int oldLevel = Logger.getLogLevel();
        Logger.setLogLevel(LogLevel.INFO);
        logger.i("Twilio Chat SDK version " + getSdkVersion());
        Logger.setLogLevel(oldLevel); // restore previous log level
    }


    /**
     * The token class selects the push service. GCM tokens reach native code with the FCM flag
     * false, and FCM tokens with it true.
     */
    public static class GCMToken extends PushToken {

        public GCMToken(String token) {
            super(token);
        }
    }

    public static class FCMToken extends PushToken {

        public FCMToken(String token) {
            super(token);
        }
    }

    private abstract static class PushToken {
        private final String token;

        PushToken(String token) {
            // TextUtils.isEmpty is true for null as well, so null and zero-length tokens both
            // throw.
            if (TextUtils.isEmpty(token)) {
                throw new IllegalArgumentException("Token must not be empty");
            }

            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    // Lifecycle listeners: the client tracks when the application goes to the background
    // and reconnects once one of its activities comes back to the foreground.
    private final class LifecycleListener implements Application.ActivityLifecycleCallbacks {
        private Application application;

        /**
         * Registers itself on construction; the client keeps it until shutdown or dispose.
         */
        LifecycleListener(Application application) {
            this.application = application;
            this.application.registerActivityLifecycleCallbacks(this);
            logger.d("Subscribed to ActivityLifecycleCallbacks");
        }

        /**
         * Clears application, so this may be called only once per listener.
         */
        void unregister() {
            this.application.unregisterActivityLifecycleCallbacks(this);
            this.application = null;
            logger.d("Unsubscribed from ActivityLifecycleCallbacks");
        }

        /**
         * Called from the created, started and resumed callbacks, so whichever comes first after a
         * background period triggers the reconnect. Nothing happens after dispose.
         */
        private void checkForegrounded() {
            // If the app was in background and it transitions to the foreground, try to reconnect.
            if(wasBackgrounded && !isDisposed) {
                logger.d("Application foregrounded");
                // Cleared before reconnect so one background period yields one reconnect, even
                // though up to three callbacks fire.
                wasBackgrounded = false;
                reconnect(nativeHandle);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            checkForegrounded();
        }
        @Override
        public void onActivityStarted(Activity activity) {
            checkForegrounded();
        }
        @Override
        public void onActivityResumed(Activity activity) {
            checkForegrounded();
        }

        // These are unused
        @Override
        public void onActivityPaused(Activity activity) {
        }
        @Override
        public void onActivityStopped(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    private LifecycleListener lifecycleListener;

    private final class ComponentCallbacksListener implements ComponentCallbacks2 {
        private Application application;
        ComponentCallbacksListener(Application application) {
            this.application = application;
            this.application.registerComponentCallbacks(this);
            logger.d("Subscribed to ComponentCallbacks2");
        }

        void unregister() {
            this.application.unregisterComponentCallbacks(this);
            this.application = null;
            logger.d("Unsubscribed from ComponentCallbacks2");
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
        }

        @Override
        public void onTrimMemory(int level) {
            // TRIM_MEMORY_UI_HIDDEN is delivered when all of the app's UI becomes hidden. It is
            // the only signal that marks the app as backgrounded; other trim levels are ignored.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                wasBackgrounded = true;
                logger.d("Application backgrounded");
            }
        }

    }

    private ComponentCallbacksListener componentCallbacksListener;

    /**
     * Create a ChatClient with the JWT token string and a callback listener
     *
     * @param context Application context, can not be <code>null</code>
     * @param token JWT token string, can not be <code>null</code>
     * @param properties client's properties object, can not be <code>null</code>
     * @param listener after initialization completes, the ChatClientListener object will be called back with
     *                 a ChatClient object ready to use by the application;
     *                 if it fails, an error message will be returned
     */
    public static void create(@NonNull Context context, @NonNull String token, @NonNull Properties properties,
                              @NonNull CallbackListener<ChatClient> listener) {
        // Checked first because without a listener the new client could never reach the caller.
        if (null == listener) {
            throw new IllegalStateException("Listener cannot be null in ChatClient constructor");
        }

        // Runs before the constructor, and so before nativeCreate.
        ProxyInfo.createInstance(context.getApplicationContext());

        // The instance is not kept here. Native code hands it to listener when initialization
        // finishes, or reports an error instead.
        new ChatClient(context, token, properties, new CallbackListenerForwarder<>(listener));
    }

    /**
     * Reads the raw resource rootcert as UTF-8 text in chunks of 4096 chars. The stream is closed
     * even when reading fails, and read errors propagate as IOException.
     */
    private StringBuilder fallbackCopy(Context context) throws IOException {
        int res = context.getResources().getIdentifier("rootcert", "raw", context.getPackageName());
        InputStream is = context.getResources().openRawResource(res);
        StringBuilder out = new StringBuilder();
        try {
            char[] buffer = new char[4096];
            Reader in = new InputStreamReader(is, "UTF-8");
            for (;;) {
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
        } finally {
            is.close();
        }
        return out;
    }

    /**
     * Builds the PEM text passed to nativeCreate. The bundled certificate is used when deferCA is
     * false, when the platform trust store could not be read, or when it listed no CAs. With
     * deferCA true, each accepted issuer is appended as its own PEM block. If any block fails to
     * encode, the whole text is replaced by the bundled certificate.
     */
    private String readCertificateStore(Context context, Properties props) {
        ArrayList<X509Certificate> certs = new ArrayList<>();
        boolean chainIncomplete = false;

        if (props.getDeferCA()) {
            /* Collect all of the CAs trusted by the platform */
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                // A null KeyStore makes the factory use the platform's default trusted CAs.
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    X509TrustManager sslTrustManager = (X509TrustManager) tm;
                    if (sslTrustManager != null)
                        certs.addAll(Arrays.asList(sslTrustManager.getAcceptedIssuers()));
                }
            } catch (NoSuchAlgorithmException ex) {
                chainIncomplete = true;
            } catch (KeyStoreException ex) {
                chainIncomplete = true;
            }
        }

        StringBuilder certificates = new StringBuilder();
        try {
            if (certs.size() == 0 || chainIncomplete || (!props.getDeferCA())) {
                certificates = fallbackCopy(context);
            } else {
                try {
                    /* Loop through each system cert and copy the entire chain to the output buffer */
                    for (X509Certificate c : certs) {
                        // Base64.DEFAULT breaks lines every 76 characters and ends with a newline,
                        // so the END line starts on a line of its own.
                        certificates.append("\n-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(c.getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----\n");
                    }
                } catch (CertificateEncodingException ex) {
                    Log.e("ChatClient", "SSL CA store error - fallback to default", ex);
                    certificates = fallbackCopy(context);
                }
            }
        } catch (IOException ex) {
            // Just warn and return whatever we have.
            logger.e("Unable to install SSL certificate - connections will fail");
        }

        // After an IOException the result is whatever had been built: empty, or the blocks
        // appended before an encoding error. The client is still created with it.
        return certificates.toString();
    }

    /**
     * Rejects a null token, properties or listener with IllegalStateException. Order matters here.
     * The native library loads before the first native call, nativeSetLogLevel. The lifecycle
     * listeners and the forwarder exist before nativeCreate, which receives the forwarder.
     */
    private ChatClient(Context context, String token, Properties properties, CallbackListener<ChatClient> initListener) {
        if (null == context) {
            throw new IllegalStateException("Context cannot be null in ChatClient constructor");
        }
        if (null == token) {
            throw new IllegalStateException("Token cannot be null in ChatClient constructor");
        }
        if (null == properties) {
            throw new IllegalStateException("Properties cannot be null in ChatClient constructor");
        }
        if (null == initListener) {
            throw new IllegalStateException("Listener cannot be null in ChatClient constructor");
        }

        // Load native library ASAP to be able to resolve any definitions
        loadNativeLibraries(context);

        // Twilio Chat SDK version
        dumpSdkVersion();

        // pass the current log level to the native side
        nativeSetLogLevel(Logger.getLogLevel());

        // activity lifecycle listener
        Application application = (Application)context.getApplicationContext();
        // The cast assumes the application context is an Application. Both listeners stay
        // registered until shutdown or dispose.
        this.lifecycleListener = new LifecycleListener(application);
        this.componentCallbacksListener = new ComponentCallbacksListener(application);

        // Client listeners
        this.listenerForwarder = new ChatClientListenerForwarder();

        this.properties = properties;
        this.context = context;

        // Push Registration listener
        pushRegistrationStatusListener = new StatusListener() {
            // This wrapper is given to native code once. Register and unregister calls only swap
            // appPushRegistrationStatusListener behind it, and results arriving while that field
            // is null are dropped.
            @Override
            public void onError(ErrorInfo errorInfo) {
                if (null != appPushRegistrationStatusListener) {
                    appPushRegistrationStatusListener.onError(errorInfo);
                }
            }

            @Override
            public void onSuccess() {
                if (null != appPushRegistrationStatusListener) {
                    appPushRegistrationStatusListener.onSuccess();
                }
            }
        };

        String packageName = context.getApplicationContext().getPackageName();

        // A preferences file named after the package and private to the app, handed to native code
        // as a plain Object.
        SharedPreferences preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

        String certs = readCertificateStore(context, properties);

        String env = properties._sysPropGet("env");
        String envv = properties._sysPropGet("envv");
        String app = properties._sysPropGet("app");
        String appv = properties._sysPropGet("appv");

        ClientMetadata md = new ClientMetadata();
        // Stays null when not set through _sysPropSet.
        md.env = env;
        md.envv = envv;
        md.os = "Android";
        md.osv = Build.VERSION.RELEASE;
        md.osa = System.getProperty("os.arch");
        md.dev = Utils.getDeviceName();
        md.devv = Utils.getDeviceManufacturer();
        md.devt = Utils.getDeviceType();
        // System properties take precedence over the values read from the context.
        md.app = (null != app) ? app : Utils.getAppName(context);
        md.appv = (null != appv) ? appv : Utils.getAppVersion(context);
        md.sdk = "Android";
        md.sdkv = getSdkVersion();

        logger.d("BOARD " + Build.BOARD);
        logger.d("BRAND " + Build.BRAND);
        logger.d("DEVICE " + Build.DEVICE);
        logger.d("DISPLAY " + Build.DISPLAY);
        logger.d("FINGERPRINT " + Build.FINGERPRINT);
        logger.d("HARDWARE " + Build.HARDWARE);
        logger.d("MANUFACTURER " + Build.MANUFACTURER);
        logger.d("MODEL " + Build.MODEL);
        logger.d("PRODUCT " + Build.PRODUCT);

        // Every later native call that takes a handle gets this value; dispose sets it to 0.
        nativeHandle = nativeCreate(listenerForwarder,
                                    new CallbackListenerForwarder<>(initListener),
                                    pushRegistrationStatusListener,
                                    token,
                                    md,
                                    preferences,
                                    properties,
                                    certs);
    }

    /**
     * Return the ChatClient properties
     *
     * @return properties
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Update the ChatClient token
     *
     * @param token JWT Token, can not be <code>null</code>
     * @param listener StatusListener object can not be <code>null</code>. The status listener is a way of asynchronously returning
     * that the method has been called.
     */
    public void updateToken(String token, StatusListener listener) {
        // A null token is ignored, and listener is never called.
        checkDisposed("updateToken");

        if (null != token) {
            // Holds the same lock as shutdown and dispose, so nativeHandle cannot be zeroed during
            // the call.
            synchronized(this) {
                logger.d("Calling update Token");
                nativeUpdateToken(token, nativeHandle, new StatusListenerForwarder(listener));
            }
        }
    }

    /**
     * Gracefully shutdown your connection to Twilio Chat
     */
    public void shutdown() {
        // Unregisters both lifecycle listeners before the native shutdown, so no foreground
        // reconnect can follow it. dispose takes the same lock again, which Java monitors allow.
        // Afterwards both listener fields are null. A client already shut down or disposed has
        // nothing left to stop, so a later call only logs, as dispose does.
        checkDisposed("shutdown");

        synchronized(this) {
            if (!isDisposed) {
                // stop the lifecycle listener
                lifecycleListener.unregister();
                lifecycleListener = null;
                componentCallbacksListener.unregister();
                componentCallbacksListener = null;

                nativeShutdown(nativeHandle);
                dispose();
            }
        }
    }

    /**
     * Returns Properties object which represent an all possible configurable properties client can apply during
     * initialization.
     *
     * Defer CA - False. Allows the SDK to defer CA approval to the OS.
     */
    public static class Properties {
        /**
         * Immutable except sysProps, which is the builder's own map rather than a copy.
         * _sysPropSet on the builder after createProperties still shows through _sysPropGet here.
         */
        private final String region;
        private final boolean deferCA;
        private final boolean useProxy;
        private final int commandTimeout;
        private final Map<String, String> sysProps;

        /**
         * Milliseconds. setCommandTimeout accepts 10000 and up: 9999 throws, and 10000 is kept.
         */
        public static final int MIN_COMMAND_TIMEOUT = 10000;        // 10 seconds
        public static final int DEFAULT_COMMAND_TIMEOUT = 90000;    // 90 seconds

        protected Properties(String region, boolean deferCA, boolean useProxy, int commandTimeout,
                             Map<String,String> sysProps) {
            this.region = region;
            this.deferCA = deferCA;
            this.useProxy = useProxy;
            this.commandTimeout = commandTimeout;
            this.sysProps = sysProps;
        }

        public String getRegion() {
            return this.region;
        }

        public boolean isUseProxy() {
            return useProxy;
        }

        public boolean getDeferCA() {
            return deferCA;
        }

        public int getCommandTimeout() {
            return commandTimeout;
        }

        /**
         * Returns null for a key that was never set.
         */
        public String _sysPropGet(String k) {
            return this.sysProps.get(k);
        }
        
        public static class Builder {
            /**
             * Default region is set to US1.
             */
            private String region = "us1";
            private boolean deferCA;
            private boolean useProxy;
            private int commandTimeout = DEFAULT_COMMAND_TIMEOUT;
            private Map<String, String> sysProps = new HashMap<>();

            /**
             * Specify the region where ChatClient is deployed.
             *
             * @param region String representation of the regions
             * @return Builder for {@link com.twilio.chat.ChatClient.Properties}
             */
            public Builder setRegion(String region) {
                this.region = region;
                return this;
            }

            /**
             * The SDK bundles its own root certificate as a raw resource.
             *
             * Setting to true, the SDK uses the CAs trusted by the platform. If they can not be read,
             * the SDK falls back to its own bundled certificate.
             *
             * Setting to false, the SDK always uses its own bundled certificate.
             *
             * Default: False
             *
             * @param deferCA to check
             * @return Builder for {@link com.twilio.chat.ChatClient.Properties}
             */

            public Builder setDeferCertificateTrustToPlatform(boolean deferCA) {
                this.deferCA = deferCA;
                return this;
            }

            /**
             * Set it to true if the app connects through a proxy.
             *
             * This property is default to false.
             *
             * @param useProxy true if ChatClient needs to check the proxy settings
             * @return Builder for {@link com.twilio.chat.ChatClient.Properties}
             */
            public Builder setUseProxy(boolean useProxy) {
                this.useProxy = useProxy;
                return this;
            }

            /**
             * Specify the command timeout when send a command to Chat Client SDK.
             *
             * command timeout must be greater than or equal to {@link Properties#MIN_COMMAND_TIMEOUT}
             *
             * Default timeout is {@link Properties#DEFAULT_COMMAND_TIMEOUT}
             *
             * @param timeout window in milliseconds
             * @return Builder for {@link com.twilio.chat.ChatClient.Properties}
             */
            public Builder setCommandTimeout(int timeout) {
                if (timeout < MIN_COMMAND_TIMEOUT) {
                    throw new IllegalArgumentException("Command timeout must be greater than or equal to " +
                                                       MIN_COMMAND_TIMEOUT);
                }

                this.commandTimeout = timeout;
                return this;
            }

            /**
             * The map is shared with every Properties already created from this builder.
             */
            public void _sysPropSet(String k, String v) {
                this.sysProps.put(k,v);
            }

            public Properties createProperties() {
                return new Properties(this.region, this.deferCA, this.useProxy, this.commandTimeout, this.sysProps);
            }
        }
    }

    private Properties properties;

    private native long nativeCreate(ChatClientListener listener,
                                     Object initListenerForwarder,
                                     StatusListener pushStatusListener,
                                     String token,
                                     ClientMetadata metadata,
                                     Object sharedPreference,
                                     /* Properties */
                                     Properties properties,
                                     /* base64 certificates */
                                     String certsBundle);

    private native void nativeUpdateToken(String token, long nativeHandle, StatusListener listener);
    private native void nativeShutdown(long nativeHandle);
    private native void nativeRegisterToken(long handle, String deviceToken, boolean registrationFcm);
    private native void nativeUnregisterToken(long handle, String deviceToken, boolean unregistrationFcm);
    private native void nativeHandleNotification(long handle, String payload);
    private native void nativeDispose();
    private static native void nativeSetLogLevel(int logLevel);
    private native Channels nativeGetChannels();
    private native Users nativeGetUsers();

    private ChatClientListenerForwarder listenerForwarder;
    private long nativeHandle;
    private StatusListener pushRegistrationStatusListener;
    /**
     * Replaced by every register and unregister call. Results reaching
     * pushRegistrationStatusListener go to whichever listener was set last, including results for
     * earlier calls still pending.
     */
    private StatusListenerForwarder appPushRegistrationStatusListener;
    private boolean isDisposed = false;
    /**
     * Set by onTrimMemory, and cleared when an activity callback triggers a reconnect.
     */
    private boolean wasBackgrounded = false;
    private Context context;
    private String identity;

    /**
     * Registers the client for GCM notifications. If registration is successful, the client will receive notifications.
     *
     * @param gcmToken the GCM token retrieved by a call to {@link GCMToken#getToken()}
     * @param listener a status listener that receives the registration status
     */
    public void registerGCMToken(GCMToken gcmToken, StatusListener listener) {
        checkDisposed("registerGCMToken");
        this.appPushRegistrationStatusListener = new StatusListenerForwarder(listener);
        // false selects GCM on the native side; the FCM methods pass true.
        nativeRegisterToken(nativeHandle, gcmToken.getToken(), false);
    }

    /**
     * Unregisters the client for GCM notifications. The client will not receive notifications if registration is successful.
     *
     * @param gcmToken the GCM token retrieved by a call to {@link GCMToken#getToken()}
     * @param listener a status listener that receives the unregistration status
     */
    public void unregisterGCMToken(GCMToken gcmToken, StatusListener listener) {
        checkDisposed("unregisterGCMToken");
        this.appPushRegistrationStatusListener = new StatusListenerForwarder(listener);
        nativeUnregisterToken(nativeHandle, gcmToken.getToken(), false);
    }

    /**
     * Registers the client for FCM notifications. If registration is successful, the client will receive notifications.
     *
     * @param fcmToken the FCM token
     * @param listener a status listener that receives the registration status
     */
    public void registerFCMToken(FCMToken fcmToken, StatusListener listener) {
        checkDisposed("registerFCMToken");
        this.appPushRegistrationStatusListener = new StatusListenerForwarder(listener);
        nativeRegisterToken(nativeHandle, fcmToken.getToken(), true);
    }

    /**
     * Unregisters the client for FCM notifications. The client will not receive notifications if unregistration is successful.
     *
     * @param fcmToken the FCM token
     * @param listener a status listener that receives the unregistration status
     */
    public void unregisterFCMToken(FCMToken fcmToken, StatusListener listener) {
        checkDisposed("unregisterFCMToken");
        this.appPushRegistrationStatusListener = new StatusListenerForwarder(listener);
        nativeUnregisterToken(nativeHandle, fcmToken.getToken(), true);
    }

    /**
     * Retrieves the identity of the current user.
     *
     * @return the identity string of the current user
     */
    public native String getMyIdentity();

    /**
     * Returns the client's Users object.
     *
     * @return Users object of this client
     */
    public Users getUsers() {
        return nativeGetUsers();
    }

    /**
     * Receive a GCM or FCM notification by calling this method in GcmListenerService
     * FirebaseMessagingService's onMessageReceived
     *
     * @param notification notification object can not be <code>null</code>
     */
    public void handleNotification(NotificationPayload notification) {
        checkDisposed("handleNotification");

        // Each payload entry is converted to JSON. An entry that fails is dropped while the rest
        // still go through: a payload of three entries with one that cannot be wrapped reaches
        // native code with two.
        JSONObject jsonObj = new JSONObject();
        Set<String> keys = notification.payload.keySet();
        for (String key: keys) {
            try {
                jsonObj.put(key, JSONObjectUtils.wrap(notification.payload.get(key)));
            } catch (JSONException e) {
                continue;
            }
        }

        nativeHandleNotification(nativeHandle, jsonObj.toString());
    }

    /**
     * Adds a ChatClientListener
     *
     * @param listener a ChatClientListener to listen to ChatClient-related callbacks
     */
    public void addListener(@NonNull ChatClientListener listener) {
        listenerForwarder.addListener(listener);
    }

    /**
     * Removes a ChatClientListener
     *
     * @param listener a ChatClientListener to remove
     */
    public void removeListener(@NonNull ChatClientListener listener) {
        listenerForwarder.removeListener(listener);
    }

    /**
     * Removes all ChatClientListener objects
     */
    public void removeAllListeners() {
        listenerForwarder.removeAllListeners();
    }

    /**
     * Returns the client's Channels objects that includes all of the subscribed channels
     *
     * @return Channels a client's Channels object
     */
    public Channels getChannels() {
        return nativeGetChannels();
    }

    /**
     * Forces a manual reconnection attempt
     */
    private native void reconnect(long nativeHandle);

    /**
     * Returns the current connection state
     *
     * @return ConnectionState return state of connection
     */
    public native ConnectionState getConnectionState();

    @Override
    public void dispose() {
        // A second call logs through checkDisposed but skips nativeDispose, so the native object
        // is freed once. The handle is zeroed either way. A client released without shutdown
        // unregisters its lifecycle listeners here, so the Application no longer holds it.
        synchronized(this) {
            checkDisposed("dispose");

            if (!isDisposed) {
                if (null != lifecycleListener) {
                    lifecycleListener.unregister();
                    lifecycleListener = null;
                    componentCallbacksListener.unregister();
                    componentCallbacksListener = null;
                }
                nativeDispose();
            }

            nativeHandle = 0;
            isDisposed = true;
        }
    }

    /**
     * Only logs. It neither throws nor reports back, so callers go on to their native call.
     */
    private void checkDisposed(String method) {
        if (isDisposed) {
            logger.e("Attempt to use disposed object in ChatClient#" + method);
        }
    }

    /**
     * Sets the SDK log level.
     *
     * @param level one of the {@link LogLevel} values
     */
    public static void setLogLevel(int level) {
        // nativeSetLogLevel is called only when a client is constructed, and this method does not
        // call it.
        Logger.setLogLevel(level);
    }

    public native boolean isReachabilityEnabled();

    private native void simulateCrash(int type);

}
