package com.tm.autotest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.tm.monitoring.BatteryState;
import com.tm.scheduling.StartTrigger;
import com.tm.stlib.ROSTTaskResult;
import com.tm.stlib.ROSpeedTest;
import com.tm.stlib.ROSpeedTestBuilder;
import com.tm.stlib.ROSpeedTestListener;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the engineering test plan: each task starts when the trigger fires and, in a periodic plan,
 * again every interval. A speed task runs the app's speed test (built by ROSpeedTestBuilder, as the
 * Speed screen builds it) with the task's steps; its result is stored by the speed test in the
 * result store. A call task places an automatic call through the CallGenerator, whose events go
 * to the engine's auto-test log. The plain minimal version of the engineering test engine: the
 * runs are timed on the main looper while the process lives, one run per task at a time.
 */
public class TestManager {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TestListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<TestType, Long> lastStart = new EnumMap<>(TestType.class);
    /**
     * The runs under way: a ROSpeedTest for a speed task, the task handle for a call task.
     */
    private final Map<TestTask, Object> running = new ConcurrentHashMap<>();
    private TestPlan plan;
    private long taskIds;

    public TestManager(Context context) {
        this.context = context;
    }

    public void addListener(TestListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TestListener listener) {
        listeners.remove(listener);
    }

    /**
     * Wall-clock time of the last start of a task of this type, 0 if none has started.
     */
    public long getLastStartTime(TestType type) {
        Long time = lastStart.get(type);
        return time != null ? time : 0L;
    }

    /**
     * Replaces the plan; the runs of the former plan are stopped.
     */
    public void setTestPlan(TestPlan plan) {
        stopTests();
        this.plan = plan;
    }

    public void start(StartTrigger trigger) {
        if (plan == null) {
            return;
        }
        for (TestTask task : plan.tasks) {
            schedule(task, trigger.delay);
        }
    }

    /**
     * Stops the plan: nothing more is started and the runs under way are cancelled.
     */
    public void stopTests() {
        handler.removeCallbacksAndMessages(this);
        plan = null;
        for (Map.Entry<TestTask, Object> run : new HashMap<>(running).entrySet()) {
            if (run.getValue() instanceof ROSpeedTest) {
                // its listener reports the cancel
                ((ROSpeedTest) run.getValue()).cancelSpeedtest();
            } else {
                ((TaskHandle) run.getValue()).cancel();
                ended(run.getKey());
                for (TestListener l : listeners) {
                    l.onTestCancelled(run.getKey());
                }
            }
        }
    }

    private void schedule(final TestTask task, long delay) {
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        }, this, SystemClock.uptimeMillis() + delay);
    }

    void runTask(TestTask task) {
        if (plan != null && plan.periodic && task.interval > 0) {
            schedule(task, task.interval);
        }
        // a run that is still under way is not started a second time
        if (running.containsKey(task)) {
            return;
        }
        lastStart.put(task.getType(), System.currentTimeMillis());
        task.currentStep = -1;
        if (task.getType() == TestType.AUTOSPEEDTEST) {
            runSpeedTest(task);
        } else {
            runCall(task);
        }
    }

    private void runSpeedTest(final TestTask task) {
        SpeedTestConfig config = task.speedConfig != null ? task.speedConfig : new SpeedTestConfig();
        int minLevel = config.getMinBatteryLevel();
        if (BatteryState.getPlugState() == 0 && BatteryState.getLevel() <= minLevel) {
            for (TestListener l : listeners) {
                l.onTestFailed(task);
            }
            return;
        }
        final ROSpeedTest test = buildSpeedTest(context, config, new SpeedRun(task));
        running.put(task, test);
        for (TestListener l : listeners) {
            l.onTestStarted(task);
        }
        if (!test.startSpeedtest() && ended(task)) {
            for (TestListener l : listeners) {
                l.onTestFailed(task);
            }
            return;
        }
        if (task.timeout > 0) {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (running.get(task) == test) {
                        test.cancelSpeedtest();
                    }
                }
            }, this, SystemClock.uptimeMillis() + task.timeout * 1000L);
        }
    }

    /**
     * The app's speed test with the steps of the config.
     */
    static ROSpeedTest buildSpeedTest(Context context, SpeedTestConfig config, ROSpeedTestListener listener) {
        boolean speed = config.isSpeedTestEnabled();
        ROSpeedTestBuilder builder = new ROSpeedTestBuilder(context, listener);
        builder.setDownloadEnabled(speed && config.isDownloadEnabled());
        builder.setUploadEnabled(speed && config.isUploadEnabled());
        builder.setPingIcmpEnabled(speed && config.isHostPingEnabled());
        builder.setPingHttpEnabled(speed && config.isHttpPingEnabled());
        builder.setWebPageTestEnabled(config.isWebEnabled());
        return builder.build();
    }

    private void runCall(TestTask task) {
        AutoTestTask callTask = new AutoTestTask(++taskIds, task.callConfig != null ? task.callConfig : new CallConfig());
        callTask.timeout = task.timeout;
        callTask.record = new CallRecord(callTask);
        CallRun listener = new CallRun(task);
        WeakTaskRunner runner = new WeakTaskRunner(listener, callTask, new CallEventListener());
        callTask.handle = runner;
        running.put(task, runner);
        // holds the generator while the call runs
        listener.generator = runner.reference.get();
        new CallTimeoutTask(listener, callTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        listener.generator.startCall();
    }

    private boolean ended(TestTask task) {
        return running.remove(task) != null;
    }

    /**
     * Follows one run of the speed test.
     */
    private final class SpeedRun implements ROSpeedTestListener {

        private final TestTask task;
        private WebView webView;

        SpeedRun(TestTask task) {
            this.task = task;
        }

        @Override
        public void onSpeedtestServerRequestDidFinish() {
        }

        @Override
        public void onSpeedtestServerRequestDidStart() {
        }

        @Override
        public void onSpeedtestDidStart(String speedtestID) {
        }

        @Override
        public void onSpeedtestTaskDidFinish(ROSpeedTest.TaskType taskType, ROSTTaskResult result) {
        }

        @Override
        public void onSpeedtestDidFinish(String speedtestID) {
            if (ended(task)) {
                for (TestListener l : listeners) {
                    l.onTestFinished(task);
                }
            }
        }

        @Override
        public void onSpeedtestDidCancel(String speedtestID, ROSpeedTest.CancelReason reason) {
            if (ended(task)) {
                for (TestListener l : listeners) {
                    l.onTestCancelled(task);
                }
            }
        }

        @Override
        public void onSpeedtestTaskDidStart(ROSpeedTest.TaskType taskType) {
            switch (taskType) {
                case DOWNLOAD:
                    task.currentStep = 0;
                    break;
                case UPLOAD:
                    task.currentStep = 1;
                    break;
                case PING_ICMP:
                    task.currentStep = 2;
                    break;
                case PING_HTTP:
                    task.currentStep = 3;
                    break;
                default:
                    task.currentStep = 4;
                    break;
            }
        }

        @Override
        public void onSpeedtestTask(ROSpeedTest.TaskType taskType, double progress, double speed) {
        }

        @Override
        public WebView getWebView() {
            // the website step loads its page in a view of its own, shown nowhere
            if (webView == null) {
                webView = new WebView(context);
            }
            return webView;
        }

        @Override
        public void onSpeedTestDidNotStart(SkipReason reason) {
            if (ended(task)) {
                for (TestListener l : listeners) {
                    l.onTestFailed(task);
                }
            }
        }
    }

    /**
     * Follows one automatic call.
     */
    private final class CallRun implements AutoTestListener {

        private final TestTask task;
        CallController generator;

        CallRun(TestTask task) {
            this.task = task;
        }

        @Override
        public void onTaskStarted(AutoTestTask callTask) {
            for (TestListener l : listeners) {
                l.onTestStarted(task);
            }
        }

        @Override
        public void onTaskFinished(AutoTestTask callTask) {
            if (ended(task)) {
                for (TestListener l : listeners) {
                    l.onTestFinished(task);
                }
            }
        }

        @Override
        public void onTaskAborted(AutoTestTask callTask) {
            if (ended(task)) {
                for (TestListener l : listeners) {
                    l.onTestFailed(task);
                }
            }
        }

        @Override
        public void onTaskProgress(AutoTestTask callTask) {
        }
    }
}
