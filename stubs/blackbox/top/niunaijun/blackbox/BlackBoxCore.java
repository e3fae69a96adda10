/*
 * Unlike the real engine, which runs each guest in its own OS process, every guest here shares
 * this JVM and its main thread, so one static instance holds host and guest state, and userId only
 * shapes the process name (host package + ":p" + userId).
 */
package top.niunaijun.blackbox;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import top.niunaijun.blackbox.app.configuration.AppLifecycleCallback;
import top.niunaijun.blackbox.app.configuration.ClientConfiguration;
import top.niunaijun.blackbox.proxy.ProxyActivity;

/**
 * Stand-in for the BlackBox virtual-app engine, a host program that runs a guest APK inside the
 * packed app's own processes. Install copies the guest APK into the engine's folder. A launch
 * plays the guest process on this JVM's main thread: a fresh instance of the host's Application
 * class attaches as the black process, the guest's application is created between the registered
 * AppLifecycleCallbacks, and ProxyActivity stands for the guest's main activity (the guest's dex
 * cannot run here). Uncaught errors of the guest process go to the exception handler and end it.
 */
public final class BlackBoxCore {
    private static final BlackBoxCore INSTANCE = new BlackBoxCore();
    private final List<AppLifecycleCallback> callbacks = new CopyOnWriteArrayList<>();
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    private Context context;
    private ClientConfiguration configuration;
    private Thread.UncaughtExceptionHandler exceptionHandler;
    private Thread.UncaughtExceptionHandler previousHandler;
    private boolean blackProcess;
    private boolean handlerInstalled;
    private boolean created;
    private boolean mainPending;
    private Object router;
    private GuestApplication guest;
    private String running;

    public static BlackBoxCore get() {
        return INSTANCE;
    }

    public void doAttachBaseContext(Context base, ClientConfiguration configuration) {
        // An attach outside a guest start is a new host process: the engine starts empty.
        if (!blackProcess) {
            endProcess();
            created = false;
            router = null;
        }
        context = base;
        this.configuration = configuration;
    }

    public boolean isBlackProcess() {
        return blackProcess;
    }

    /**
     * Any process not flagged as black counts as main here, while the real engine also has a
     * separate server process, which this stub never reports.
     */
    public boolean isMainProcess() {
        return !blackProcess;
    }

    public void doCreate() {
        new File(root(), "app").mkdirs();
        created = true;
    }

    public void setExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        exceptionHandler = handler;
    }

    public void addAppLifecycleCallback(AppLifecycleCallback callback) {
        callbacks.add(callback);
    }

    /**
     * userId is ignored: one base.apk per package serves every user, whereas the real engine keeps
     * installs per user.
     */
    public boolean isInstalled(String packageName, int userId) {
        return apk(packageName).isFile();
    }

    public InstallResult installPackageAsUser(File file, int userId) {
        InstallResult result = new InstallResult();
        if (!created) {
            result.msg = "BlackBox is not created";
            return result;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        if (info == null) {
            result.msg = "Not an APK: " + file.getName();
            return result;
        }
        try {
            File target = apk(info.packageName);
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            result.msg = e.toString();
            return result;
        }
        result.packageName = info.packageName;
        result.success = true;
        return result;
    }

    public boolean launchApk(String packageName, int userId) {
        if (!created || !isInstalled(packageName, userId)) return false;
        new Handler(Looper.getMainLooper()).post(() -> start(packageName, userId));
        return true;
    }

    public void stopPackage(String packageName, int userId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (packageName.equals(running)) endProcess();
        });
    }

    private File root() {
        return new File(context.getDataDir(), "blackbox");
    }

    private File apk(String packageName) {
        return new File(root(), "app/" + packageName + "/base.apk");
    }

    // Starts the guest process unless it runs already, then its main activity.
    private void start(String packageName, int userId) {
        Context host = context;
        if (!packageName.equals(running)) {
            endProcess();
            String processName = host.getPackageName() + ":p" + userId;
            blackProcess = true;
            try {
                Application process = (Application) host.getClassLoader()
                    .loadClass(host.getApplicationInfo().className).getDeclaredConstructor().newInstance();
                attach(process, host);
                process.onCreate();
                Thread.UncaughtExceptionHandler handler = exceptionHandler;
                if (handler != null) {
                    handlerInstalled = true;
                    previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                    // This replaces the JVM-wide default handler rather than one in a separate
                    // guest process, and endProcess restores the handler found here.
                    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crash(thread, error));
                }
                Context guestContext = host.createConfigurationContext(host.getResources().getConfiguration());
                for (AppLifecycleCallback c : callbacks) c.beforeCreateApplication(packageName, processName, guestContext, userId);
                GuestApplication application = new GuestApplication();
                attach(application, guestContext);
                for (AppLifecycleCallback c : callbacks) c.beforeApplicationOnCreate(packageName, processName, application, userId);
                application.onCreate();
                guest = application;
                running = packageName;
            } catch (Throwable error) {
                crash(Thread.currentThread(), error instanceof InvocationTargetException ? error.getCause() : error);
                return;
            } finally {
                blackProcess = false;
            }
        }
        if (router == null) {
            router = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Application.ActivityLifecycleCallbacks.class, ComponentCallbacks.class}, this::route);
            Application app = (Application) host.getApplicationContext();
            app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) router);
            app.registerComponentCallbacks((ComponentCallbacks) router);
        }
        mainPending = true;
        host.startActivity(new Intent().setClassName(configuration.getHostPackageName(), ProxyActivity.class.getName())
            .putExtra(ProxyActivity.EXTRA_PACKAGE, packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static void attach(Application application, Context base) throws ReflectiveOperationException {
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(application, base);
    }

    // Hands the host process's events to the guest: configuration changes to the guest's
    // application, the proxy activities' lifecycle to the engine callbacks and the guest's own.
    private Object route(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return "BlackBox router";
            default: break;
        }
        GuestApplication application = guest;
        if (application == null) return null;
        if (method.getDeclaringClass() == ComponentCallbacks.class) return method.invoke(application, args);
        if (!(args[0] instanceof ProxyActivity)) return null;
        Activity activity = (Activity) args[0];
        List<Object> targets = new ArrayList<>(callbacks);
        targets.addAll(application.activityCallbacks);
        try {
            if (method.getName().equals("onActivityPreCreated")) {
                activities.add(activity);
                if (mainPending) {
                    mainPending = false;
                    for (AppLifecycleCallback c : callbacks) c.beforeMainActivityOnCreate(activity);
                }
            } else if (method.getName().equals("onActivityDestroyed")) {
                activities.remove(activity);
            }
            for (Object target : targets) method.invoke(target, args);
        } catch (Throwable error) {
            crash(Thread.currentThread(), error instanceof InvocationTargetException ? error.getCause() : error);
        }
        return null;
    }

    private void crash(Thread thread, Throwable error) {
        Log.e("BlackBox", "guest process crashed", error);
        Thread.UncaughtExceptionHandler handler = exceptionHandler;
        if (handler != null) handler.uncaughtException(thread, error);
        new Handler(Looper.getMainLooper()).post(this::endProcess);
    }

    // The guest process dies: its activities close and its state goes.
    private void endProcess() {
        for (Activity activity : activities) activity.finish();
        activities.clear();
        callbacks.clear();
        if (handlerInstalled) Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        handlerInstalled = false;
        exceptionHandler = null;
        guest = null;
        running = null;
    }

    public static final class InstallResult {
        public boolean success;
        public String packageName;
        public String msg;
    }

    /** The guest's application; the guest's own class cannot be loaded from its dex here. */
    static final class GuestApplication extends Application {
        final List<ActivityLifecycleCallbacks> activityCallbacks = new CopyOnWriteArrayList<>();

        @Override
        public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
            super.registerActivityLifecycleCallbacks(callback);
            activityCallbacks.add(callback);
        }

        @Override
        public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
            super.unregisterActivityLifecycleCallbacks(callback);
            activityCallbacks.remove(callback);
        }
    }
}
