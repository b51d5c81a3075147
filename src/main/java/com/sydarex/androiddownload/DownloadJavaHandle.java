/*
 * Drives batch file downloads through the OkDownload library and mirrors their state in Android
 * notifications and a Callback. Callers call InitHandle (after any SetConnectTimeout or
 * SetReadTimeout), then InitDownloadQueue, InsertTask for each file, optionally InitNotification,
 * and finally Start_cs or Start, which runs one queue's tasks in parallel. The shared
 * m_downloadListener counts progress bytes, refreshes the progress notification, and passes each
 * finished task to OnDownloadCompleted and each failed task to RetryDownload. A task that runs out
 * of retries stops the whole context and goes through QueueEnd, which posts the result
 * notification and calls Callback.queueEnd. An optional RetryDownload thread and
 * CheckCallbackTimeOut restart a stopped or stalled context, working with the listener through the
 * volatile IsStarted, m_error and m_retryInstant fields.
 */
package com.sydarex.androiddownload;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.liulishuo.okdownload.DownloadContext;
import com.liulishuo.okdownload.DownloadContextListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DownloadJavaHandle {

    /**
     * Returns a fresh instance on every call and caches nothing, so callers must keep the instance
     * they initialise.
     */
    public static DownloadJavaHandle GetInstant()
    {
        return new DownloadJavaHandle();
    }

    /**
     * Parent directory for every task file; InitHandle sets it and InitDownloadQueue and
     * InsertTask read it, so InitHandle must run first.
     */
    private String m_destDir;
    /**
     * True from Start until Stop or QueueEnd. It is volatile because the retry thread reads it,
     * and Start's early return relies on it so a second context is never built while one runs.
     */
    private volatile boolean IsStarted;
    private SpeedCalculator m_speedCalculator;
    private DownloadContext m_downloadContext;
    private DownloadContext.Builder m_builder;
    /**
     * Negative tag keys stored on each DownloadTask: the last offset counted, the caller's task
     * ID, and the remaining re-enqueue attempts.
     */
    private final int m_currentProgressTag=-1;
    private final int m_taskIDTag=-2;
    private final int m_tryTimeTag=-3;
    /**
     * Attempts each task gets before a failure stops the whole queue; with 1, a task is
     * re-enqueued once and its second failure ends the queue.
     */
    private final int m_tryTimes = 1;
    /**
     * Connect and read timeouts in seconds, applied only when InitHandle builds the connection
     * factory.
     */
    private int m_connectTimeout=600;
    private int m_readTimeout=30;
    /**
     * Seconds without a progress callback before CheckCallbackTimeOut restarts the context.
     */
    private int m_callBackTimeout = 10;
    /**
     * Milliseconds between progress callbacks, fixed into each queue when InitDownloadQueue
     * creates it.
     */
    private int m_minIntervalMillisCallbackProcess = 300;
    private long startTime;
    private long endTime;
    /**
     * Time of the last progress callback; 0 means the watchdog in CheckCallbackTimeOut is idle.
     */
    private long preUpdatProgressTime;
    /**
     * Time of the last progress notification update, used to limit refreshes to one per second.
     */
    private long notificationPreRefreshTime;
    private DownloadListener1 m_downloadListener;
    /**
     * Set to this in Start; the listener routes completions through it.
     */
    private DownloadJavaHandle m_instant;
    /**
     * One builder per queue, created by InitDownloadQueue; m_index is the position of the builder
     * m_builder currently points at.
     */
    private List<DownloadContext.Builder> m_builderQueue;
    private int m_index;
    /**
     * Tasks completed in the current run; Start unbinds them so that a restart downloads only the
     * rest.
     */
    private List<DownloadTask> m_downloadCompletedTask=new ArrayList<>();
    private DownloadTask m_latestCompletedTask;
    /**
     * Last failure text; every reset assigns the literal "" to mean no failure.
     */
    private volatile String m_error;
    /**
     * Expected total bytes for the queue, used as the denominator of the notification percentage.
     */
    private long m_totalDownload;
    /**
     * Bytes counted so far across all tasks; RetryDownload subtracts a failed task's share to keep
     * it consistent.
     */
    private long m_totalDowndedBytes;
    /**
     * Tasks not yet completed in the current context; reaching zero ends the queue as a success.
     */
    private int m_totalTaskCount;
    public interface Callback {

        void downloadCompleted(int DownloadedTask, boolean result);

        /**
         * Receives 0 on success or abort, otherwise the code GetErrorCode extracts, together with
         * the ID of the failing task (0 when there is none).
         */
        void queueEnd(int errorCode, int downloadTask);
    }

    /**
     * Background thread that restarts a failed queue after a growing delay: initInterval seconds
     * plus 10 seconds per retry already made, measured from startTimestamp, which Stop sets.
     */
    public class RetryDownload extends Thread {

        public RetryDownload(){}
        public RetryDownload(int TimeInterval){this.initInterval = TimeInterval;}
        public int initInterval;
        public int timeAlready = 0;
        public long nowTimeStamp = 0;
        public long startTimestamp = 0;
        public void run() {
            // This loop polls without sleeping until m_retryInstant no longer holds this thread,
            // because CancelAllNotification set it to null or InitDownloadQueue replaced it. The
            // fields it reads are volatile, so it sees the other threads' failures, restarts and
            // that cancel.
            while(m_retryInstant==this) {
                // Acts only after a failure has stopped the queue.
                if(!IsStarted && m_error!=""){
                    nowTimeStamp = System.currentTimeMillis();
                    // With initInterval 5, the first retry fires 5000 ms after Stop, the next
                    // after 15000 ms and the one after that after 25000 ms; progress refreshes and
                    // Start_cs reset timeAlready to 0.
                    if((nowTimeStamp - startTimestamp) > (initInterval+(timeAlready*10))*1000) {
                        // The error is cleared before Start, so this loop does not fire again
                        // until a new failure is recorded, even if Start returns early.
                        m_error="";
                        // The count is raised before Start so that QueueEnd reports the next
                        // failure; QueueEnd stays silent only while timeAlready is below 1.
                        timeAlready = timeAlready + 1;
                        System.out.println("[DownloadJavaHandle] AutoRetryDownload " + "timeAlready : " + timeAlready);
                        Start();
                    }
                }
            }
            System.out.println("[DownloadJavaHandle] retryDownload Close!.");
        }
    }
    /**
     * Must be an Activity: Init_Notification launches its class, and QueueEnd and the listener
     * cast it to Activity.
     */
    Context m_context;
    /**
     * The live retry thread; replacing it or setting it to null ends the old thread's loop.
     */
    volatile RetryDownload m_retryInstant;
    public Callback m_callback;
    /**
     * Each value serves both as the notification ID and, in string form, as the ID of the matching
     * channel.
     */
    int NOTIFICATIONJ_PROGRESS_CHANNEL_ID = 20205161;
    int NOTIFICATIONJ_SUCCESS_CHANNEL_ID = 20205162;
    int NOTIFICATIONJ_FAILED_CHANNEL_ID = 20205163;
    String NOTIFICATIONJ_PROGRESS_CHANNEL_ID_STR = "20205161";
    String NOTIFICATIONJ_SUCCESS_CHANNEL_ID_STR = "20205162";
    String NOTIFICATIONJ_FAILED_CHANNEL_ID_STR = "20205163";
    /**
     * Built by Init_Notification. Until then, and after CancelAllNotification sets the manager to
     * null, notification updates are skipped.
     */
    NotificationCompat.Builder m_notificationBuilder;
    NotificationCompat.Builder m_successNotificatioBuilder;
    NotificationCompat.Builder m_failedNotificationBuilder;
    NotificationManagerCompat m_notificationManager;

    /**
     * Registers three channels whose IDs match the notification builders. The success channel uses
     * high importance so it can alert; the progress and failure channels use low importance.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = m_context.getSystemService(NotificationManager.class);
            CharSequence progressChannelName = "下载更新进度";
            String progressDescription = "Jx3Download";
            int progressImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel Progresschannel = new NotificationChannel(NOTIFICATIONJ_PROGRESS_CHANNEL_ID_STR, progressChannelName, progressImportance);
            Progresschannel.setDescription(progressDescription);
            notificationManager.createNotificationChannel(Progresschannel);

            CharSequence successChannelName = "下载更新完成";
            String successDescription = "DownloadSuccess";
            int successImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel Successchannel = new NotificationChannel(NOTIFICATIONJ_SUCCESS_CHANNEL_ID_STR, successChannelName, successImportance);
            Successchannel.setDescription(successDescription);
            notificationManager.createNotificationChannel(Successchannel);

            CharSequence failedChannelName = "下载更新失败";
            String failedDescription = "DownloadFailed";
            int failedImportance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel Failedchannel = new NotificationChannel(NOTIFICATIONJ_FAILED_CHANNEL_ID_STR, failedChannelName, failedImportance);
            Failedchannel.setDescription(failedDescription);
            notificationManager.createNotificationChannel(Failedchannel);
        }
    }

    /**
     * Writes one line per open file descriptor of this process (name, modification time and
     * resolved target) to saveFile and logs the count. Any failure, including a null listing of
     * the directory, is caught and only logged.
     */
    public static void OutputFDInfo(String saveFile) {
        int FdCount = 0;
        try {
            FileOutputStream os = new FileOutputStream(saveFile);
            File[] listFiles = new File("/proc/self/fd").listFiles();
            for(File file : listFiles){
                Date modTime = new Date(file.lastModified());
                os.write(String.format("%s -> %s -> %s\n",file.getName(), modTime.toString(), file.getCanonicalPath()).getBytes());
                FdCount++;
            }
            os.close();
            System.out.println("[DownloadJavaHandle] "+"FdCount :  "+ String.valueOf(FdCount)+" saveFile : "+saveFile);
        } catch (Exception e) {
            System.out.println("[DownloadJavaHandle] "+"OutputFDInfo failed "+" e.getMessage : "+e.getLocalizedMessage());
        }
    }

    /**
     * Catches and logs any exception from Init_Notification. If the failure happens before the
     * manager is assigned, later notification updates are skipped.
     */
    public void InitNotification(){
        try
        {
            Init_Notification();
        }
        catch (Exception e)
        {
            System.out.printf("[DownloadJavaHandle] InitNotification failed, e.getMessage : %s.", e.getMessage());
        }
    }
    public void CancelNotificationByID(int ID) {
        if(m_notificationManager!=null) {
            m_notificationManager.cancel(ID);
        }
    }
    /**
     * Also ends the retry thread by clearing m_retryInstant. Setting the manager to null stops all
     * later notification updates until Init_Notification runs again.
     */
    public void CancelAllNotification(){
        m_retryInstant = null;
        if (m_notificationManager!=null) {
            m_notificationManager.cancelAll();
            m_notificationManager=null;
            System.out.println("[DownloadJavaHandle] "+"cancel all notifications!");
        }
    }
    /**
     * Needs the context set by InitHandle. The PendingIntent relaunches the context's own activity
     * class as a launcher start. The progress notification is posted at once at 0% and marked
     * ongoing, so the user cannot swipe it away.
     */
    public void Init_Notification() {
        //为了版本兼容  选择V4包下的NotificationCompat进行构造
        createNotificationChannel();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(m_context, m_context.getClass()));
        // 在新任务中启动，必要时重置该任务
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        int appIconResourceId = m_context.getApplicationInfo().icon;
        System.out.printf("[DownloadJavaHandle] appIconResourceId : %d", appIconResourceId);
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context, 0, intent,0);

        m_notificationBuilder = new NotificationCompat.Builder(m_context, NOTIFICATIONJ_PROGRESS_CHANNEL_ID_STR)
                .setSmallIcon(appIconResourceId)
                .setLargeIcon(BitmapFactory.decodeResource(m_context.getResources(), appIconResourceId))
                .setContentTitle("指尖江湖更新下载")
                .setContentText("指尖江湖更新下载")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                //设置不可以清除,常驻通知栏,true表示通知不可以删除
                .setProgress(100, 0, false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        m_successNotificatioBuilder = new NotificationCompat.Builder(m_context, NOTIFICATIONJ_SUCCESS_CHANNEL_ID_STR)
                .setSmallIcon(appIconResourceId)
                .setLargeIcon(BitmapFactory.decodeResource(m_context.getResources(), appIconResourceId))
                .setContentTitle("指尖江湖更新下载")
                .setContentText("更新下载完成")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        m_failedNotificationBuilder = new NotificationCompat.Builder(m_context, NOTIFICATIONJ_FAILED_CHANNEL_ID_STR)
                .setSmallIcon(appIconResourceId)
                .setLargeIcon(BitmapFactory.decodeResource(m_context.getResources(), appIconResourceId))
                .setContentTitle("指尖江湖更新下载")
                .setContentText("更新下载异常，请重试")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // The manager is assigned after all three builders, so wherever the manager is non-null
        // the builders exist.
        m_notificationManager = NotificationManagerCompat.from(m_context);

        // 通过通知管理器来发起通知 id 区分通知
        m_notificationManager.notify(NOTIFICATIONJ_PROGRESS_CHANNEL_ID, m_notificationBuilder.build());
        System.out.println("[DownloadJavaHandle] "+"InitNotification Success!");
    }
    public int GetAndroidSdkVersion(){
        return Build.VERSION.SDK_INT;
    }
    /**
     * Returns the first nonzero run of digits in the message as a number, or 460 when there is
     * none or the message is null or empty. For example, "response code 416" gives 416, and "0
     * then 503" skips the zero run and gives 503.
     */
    private static int GetErrorCode(String error){
        if(error == null || error.equals("")){
            return 460;
        }

        for (int i = 0; i < error.length(); i++) {
            if (Character.isDigit(error.charAt(i))) {
                int errorCode = 0;
                for (int j = i; j < error.length(); j++) {
                    char c = error.charAt(j);
                    if (Character.isDigit(c)) {
                        // Subtracting 48 turns an ASCII digit character into its value.
                        errorCode = 10 * errorCode + c - 48;
                    } else {
                        break;
                    }
                }
                // A run worth zero, such as "00", is skipped, and scanning resumes at the next
                // character.
                if(errorCode != 0){
                    return errorCode;
                }
            }
        }
        return 460;
    }
    /**
     * Applies an external result to m_latestCompletedTask: success counts the task as completed,
     * and failure sends it through RetryDownload with the message.
     */
    private void CSharpCallback(boolean status, String message) {
        if (status == true) {
            OnDownloadCompleted(m_latestCompletedTask);
        }else
        {
            RetryDownload(m_latestCompletedTask,message,m_downloadListener);
        }
    }
    /**
     * Each completion counts m_totalTaskCount down; the last one ends the queue with task ID 0,
     * which QueueEnd reports as success when no error was recorded.
     */
    private void OnDownloadCompleted(DownloadTask task){
        m_downloadCompletedTask.add(task);
        m_totalTaskCount--;
        if(m_totalTaskCount == 0){
            QueueEnd(0);
        }
    }

    /**
     * Resets the counters and creates queueCount empty queues under m_destDir, selecting the
     * first; queueCount must be at least 1 or get(0) throws. tryTimes is the base retry delay in
     * seconds for a new RetryDownload thread, and starting one makes any previous thread exit.
     * With -1, no thread starts and any existing one stays in place.
     */
    public void InitDownloadQueue(long totalDown, int queueCount, int tryTimes) {
        m_totalDowndedBytes = 0;
        m_error = "";
        m_totalDownload = totalDown;
        m_downloadCompletedTask.clear();
        m_index=0;
        m_builderQueue = new ArrayList<>();
        for (int i = 0; i < queueCount; i++){
            // The callback interval is read here, so SetminIntervalMillisCallbackProcess must be
            // called before this method.
            m_builderQueue.add(new DownloadContext.QueueSet()
                    .setParentPathFile(new File(m_destDir))
                    .setMinIntervalMillisCallbackProcess(m_minIntervalMillisCallbackProcess)
                    .commit());
        }
        m_builder = m_builderQueue.get(0);
        if(tryTimes != -1){
            m_retryInstant = new RetryDownload(tryTimes);
            m_retryInstant.start();
        }
        System.out.println("[DownloadJavaHandle] "+"InitDownloadQueue Success!");
    }

    public boolean IsStarted() {
        return IsStarted;
    }

    /**
     * Installs the process-wide OkDownload singleton with an OkHttp3 connection factory built from
     * the current timeouts, so SetConnectTimeout and SetReadTimeout take effect only if called
     * before this. A null callback is allowed; QueueEnd then skips reporting.
     */
    public void InitHandle(String destDir,Context context,Callback callback) {
        m_context = context;
        System.out.println("[DownloadJavaHandle] "+"setSingletonInstance!");
        DownloadOkHttp3Connection.Factory factory = new DownloadOkHttp3Connection.Factory();
        factory.setBuilder(factory.builder()
                .connectTimeout(m_connectTimeout, TimeUnit.SECONDS) // set connect timeout.
                .readTimeout(m_readTimeout, TimeUnit.SECONDS) // set read timeout.
        );
        OkDownload.setSingletonInstance(new OkDownload.Builder(context)
                .connectionFactory(factory)
                .build());

        m_destDir = destDir;
        m_speedCalculator = new SpeedCalculator();
        m_callback = callback;
        if (m_callback == null) {
            System.out.println("[DownloadJavaHandle] Cs Callback is null");
        }
        System.out.println("[DownloadJavaHandle] "+"InitHandle Success!");
    }

    /**
     * Adds a file to the queue at index, tagged with the caller's ID and the full retry budget. It
     * needs InitDownloadQueue first, and a running context sees the file only after the next Start
     * builds a new context.
     */
    public void InsertTask(int index, int taskID, String url, String name) {
        m_builderQueue.get(index).bind(new DownloadTask.Builder(url, m_destDir, name))
                .addTag(m_taskIDTag,taskID)
                .addTag(m_tryTimeTag,m_tryTimes);
    }

    public void SetCallbackTimeout(int callBackTimeout){
        m_callBackTimeout = callBackTimeout;
        System.out.println("[DownloadJavaHandle] "+"SetCallbackTimeout : "+callBackTimeout);
    }

    public void SetminIntervalMillisCallbackProcess(int minIntervalMillisCallbackProcess){
        m_minIntervalMillisCallbackProcess = minIntervalMillisCallbackProcess;
        System.out.println("[DownloadJavaHandle] "+"SetminIntervalMillisCallbackProcess : "+minIntervalMillisCallbackProcess);
    }

    public void SetConnectTimeout(int connectTimeout){
        m_connectTimeout = connectTimeout;
        System.out.println("[DownloadJavaHandle] "+"SetConnectTimeout : "+connectTimeout);
    }
    public void SetReadTimeout(int readTimeout){
        m_readTimeout = readTimeout;
        System.out.println("[DownloadJavaHandle] "+"SetReadTimeout : "+readTimeout);
    }

    /**
     * Watchdog that the caller polls. The zero check also keeps m_downloadContext from being read
     * before any progress has arrived, since progress comes only after Start has built the
     * context. With the default 10 s, a context whose last progress callback was 10000 ms or more
     * ago is stopped and rebuilt, and Start then skips tasks already completed.
     */
    public void CheckCallbackTimeOut(){
        if(preUpdatProgressTime == 0 || !m_downloadContext.isStarted()){
            return;
        }
        long now = System.currentTimeMillis();
        if((now - preUpdatProgressTime) < m_callBackTimeout*1000){
            return;
        }
        System.out.println("[DownloadJavaHandle] "+"CallbackTimeout "+"DownloadContext retry!");
        Stop();
        Start();
    }

    public void OpenLog() {
        Util.enableConsoleLog();
    }

    public long GetDowndedBytes() {
        return m_totalDowndedBytes;
    }

    public String GetProcess() {
        // Speed text from SpeedCalculator, fed by the listener's progress deltas.
        return m_speedCalculator.speed();
    }

    /**
     * Stops the context and reports the queue as ended with code 0 even if a failure was pending,
     * because the error is cleared first. It requires a context already built by Start.
     */
    public void Abort() {
        System.out.println("[DownloadJavaHandle] "+"download Abort!");
        Stop();
        m_error="";
        QueueEnd(0);
    }
    /**
     * Builds a context from the current builder and runs its tasks with the shared listener. The
     * IsStarted guard stops the retry thread, the watchdog and callers from starting a second
     * context at the same time.
     */
    public void Start() {
        if (IsStarted) {
            return;
        }
        IsStarted = true;
        System.out.println("[DownloadJavaHandle] "+"download start!");
        m_error="";
        m_instant = DownloadJavaHandle.this;
        if (m_notificationManager!=null) {
            m_notificationManager.cancel(NOTIFICATIONJ_FAILED_CHANNEL_ID);
        }

        // Completed tasks are removed from the builder so a restart downloads only unfinished
        // files; they stay out of this builder afterwards.
        for(int i=0;i<m_downloadCompletedTask.size();i++){
            m_builder.unbind(m_downloadCompletedTask.get(i));
        }
        m_downloadCompletedTask.clear();
        startTime = System.currentTimeMillis();

        // The context-level listener is empty; completion is tracked per task through
        // m_downloadListener and m_totalTaskCount.
        m_downloadContext = m_builder.setListener(new DownloadContextListener() {
            @Override
            public void taskEnd(@NonNull DownloadContext context, @NonNull DownloadTask task,
                                @NonNull EndCause cause, @Nullable Exception realCause, int remainCount) {

            }

            @Override
            public void queueEnd(@NonNull DownloadContext context) {

            }
        }).build();
        // The count is set before the context starts, so completions from this run count down from
        // the full task total.
        m_totalTaskCount = m_downloadContext.getTasks().length;
        // Passing false runs the tasks in parallel rather than one after another.
        m_downloadContext.start(m_downloadListener,false);
    }
    /**
     * Finishes a run: clears the started flag and idles the watchdog, then reports either success,
     * or a failure as an error code plus the failing task's ID. It is called by the last
     * completion, by a task's final failure and by Abort.
     */
    private void QueueEnd(int taskID) {
        IsStarted = false;
        preUpdatProgressTime = 0;
        int Errorcode = 0;
        endTime = System.currentTimeMillis();
        System.out.println("[DownloadJavaHandle] "+"Context_queueEnd runTime : " + (endTime - startTime));
        if(m_notificationManager != null){
            // The cast requires the context to be an Activity; updates are skipped while the
            // activity is finishing.
            if(m_notificationBuilder!=null && !((Activity) m_context).isFinishing())
            {
                m_notificationBuilder.setContentText("0 MB/s");
                m_notificationManager.notify(NOTIFICATIONJ_PROGRESS_CHANNEL_ID, m_notificationBuilder.build());
            }
        }
        if(m_error != ""){

            // While a retry thread exists, a first failure stays quiet: no failure notification
            // and no callback, so the thread can restart the queue. For example, timeAlready 0
            // returns here; after one automatic retry timeAlready is 1, so the next failure is
            // reported.
            if(m_retryInstant != null) {
                if(m_retryInstant.timeAlready < 1){
                    return;
                }
            }
            if (m_notificationManager != null) {
                m_notificationManager.notify(NOTIFICATIONJ_FAILED_CHANNEL_ID, m_failedNotificationBuilder.build());
            }
            Errorcode = GetErrorCode(m_error);
            System.out.println("[DownloadJavaHandle] "+"QueueEnd failed message : " + m_error+" ErrorCode : "+Errorcode);
            if(m_callback == null) {
                return;
            }
        }
        else
        {
            // Success replaces the progress notification with the success notification.
            if (m_notificationManager != null) {
                if(!((Activity) m_context).isFinishing())
                {
                    m_notificationManager.cancel(NOTIFICATIONJ_PROGRESS_CHANNEL_ID);
                    // 通过通知管理器来发起通知 id 区分通知
                    m_notificationManager.notify(NOTIFICATIONJ_SUCCESS_CHANNEL_ID, m_successNotificatioBuilder.build());
                }
            }
            if (m_callback == null) {
                return;
            }
        }
        m_callback.queueEnd(Errorcode,taskID);
    }

    /**
     * Starts the queue at index. It resets the retry count so the first failure is again retried
     * silently, and when switching queues it clears the completed list, which belongs to the
     * previous builder.
     */
    public void Start_cs(int index) {
        if (m_retryInstant != null) {
            m_retryInstant.timeAlready = 0;
        }
        if(m_index != index) {
            m_builder = m_builderQueue.get(index);
            m_downloadCompletedTask.clear();
            m_index = index;
        }
        Start();
    }

    /**
     * Stamping startTimestamp makes the retry thread's delay count from this stop. IsStarted is
     * cleared before the context stops, so failures reported during shutdown return early in
     * RetryDownload instead of triggering another QueueEnd. It requires a context built by Start.
     */
    public void Stop() {
        System.out.println("[DownloadJavaHandle] "+"download stop!");
        preUpdatProgressTime = 0;
        if (m_retryInstant!=null) {
            m_retryInstant.startTimestamp = System.currentTimeMillis();
        }
        IsStarted = false;
        m_downloadContext.stop();

    }

    /**
     * Handles one task failure. The task's counted bytes are removed from the total and its offset
     * tag is reset, because progress for the rerun is counted from offset 0 again.
     */
    private void RetryDownload(DownloadTask task, String error, DownloadListener1  downloadListener){
        Object tvalue = task.getTag(m_currentProgressTag);
        long downTmp = (tvalue == null) ? 0 : (long)tvalue;
        m_totalDowndedBytes -= downTmp;
        task.addTag(m_currentProgressTag,0L);

        Object tryTimeValue = task.getTag(m_tryTimeTag);
        int tryTime = (tryTimeValue == null)?0:(int)tryTimeValue;

        Object taskIDValue = task.getTag(m_taskIDTag);
        int taskID = (taskIDValue == null)?0:(int)taskIDValue;

        // Out of retries: the first such failure in a running context records the error, stops
        // everything and ends the queue with this task's ID. The started checks make later
        // failures from the same run return early.
        if(tryTime == 0) {
            if(!m_downloadContext.isStarted() || !IsStarted)
            {
                return;
            }

            m_error = error;
            // An empty message becomes "Unknown" so that QueueEnd and the retry thread still treat
            // it as a failure.
            if(m_error.equals("")){
                m_error = "Unknown";
            }

            Stop();
            QueueEnd(taskID);
            System.out.printf("[DownloadJavaHandle] Context stop.Because task %s is download failed", task.getUrl());
            System.out.println();
        }
        else {
            // With retries left, the task is rebuilt and enqueued on its own, outside the context.
            // For example, with m_tryTimes 1 the tag goes from 1 to 0, the priority becomes 1, and
            // the task's next failure ends the queue.
            if(!m_downloadContext.isStarted())
            {
                return;
            }
            tryTime--;
            System.out.printf("[DownloadJavaHandle] Download error: %s, Retry:%d/%d, url:%s ", error, (m_tryTimes-tryTime), m_tryTimes, task.getUrl());
            System.out.println();
            DownloadTask.Builder builder = task.toBuilder();
            DownloadTask resetTask = builder
                    .setPriority(m_tryTimes-tryTime)
                    .build();
            // The rebuilt task gets the decremented count and the same ID, so its next failure and
            // its completion are attributed to the caller's task.
            resetTask.addTag(m_tryTimeTag,tryTime).addTag(m_taskIDTag,taskID);
            resetTask.enqueue(downloadListener);
        }
    }

    // Listener shared by every task of the download context
    {
        // One listener per instance, shared by the context's tasks and by re-enqueued tasks.
        m_downloadListener = new DownloadListener1() {
            @Override
            public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
                System.out.println("[DownloadJavaHandle] "+"taskStart : "+task.getUrl());
            }

            @Override
            public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
                System.out.println("[DownloadJavaHandle] "+"retry : "+task.getUrl());
            }

            @Override
            public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            }

            @Override
            public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
                // Each callback reports a cumulative offset, and the difference from the stored
                // tag is the new bytes. For example, offsets 300000 then 450000 add 150000 to the
                // speed and to the total.
                Object tvalue = task.getTag(m_currentProgressTag);
                long downTmp = (tvalue==null)?0:(long)tvalue;
                long downUint = (currentOffset - downTmp);
                m_speedCalculator.downloading(downUint);
                task.addTag(m_currentProgressTag, currentOffset);
                m_totalDowndedBytes += downUint;
                // Each progress callback feeds the CheckCallbackTimeOut watchdog.
                preUpdatProgressTime = System.currentTimeMillis();
                //1s刷新一次notification
                if(preUpdatProgressTime - notificationPreRefreshTime > 1000){
                    if(m_notificationBuilder!=null && m_notificationManager!=null) {
                        try {
                            // Percentage of the whole queue: 50000000 of 200000000 expected bytes
                            // shows 25.
                            int progress = (int) (100.0 * m_totalDowndedBytes / m_totalDownload);
                            m_notificationBuilder.setProgress(100, progress, false);
                            m_notificationBuilder.setContentText(m_speedCalculator.speed());
                            if(!((Activity) m_context).isFinishing())
                            {
                                m_notificationManager.notify(NOTIFICATIONJ_PROGRESS_CHANNEL_ID, m_notificationBuilder.build());
                            }
                            notificationPreRefreshTime = preUpdatProgressTime;
                        } catch (RuntimeException e){
                            System.out.println("[DownloadJavaHandle] "+"progress "+"Error : "+e.getMessage());
                        }
                    }
                    // Resetting the count at each refresh gives a failure after fresh progress
                    // another silent automatic retry. Without a manager,
                    // notificationPreRefreshTime is never advanced, so this branch runs on every
                    // progress callback.
                    if(m_retryInstant != null){
                        m_retryInstant.timeAlready = 0;
                    }
                }
            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull Listener1Assist.Listener1Model model) {
                System.out.println("[DownloadJavaHandle] "+"taskEnd : "+task.getUrl() + " EndCause : " + cause);
                if (realCause != null) {
                    System.out.println("[DownloadJavaHandle] "+"url : " + " " + task.getUrl() +" "+ "realCause : "+realCause.toString()
                            +" getLocalizedMessage : " + realCause.getLocalizedMessage()
                            +" getMessage: " + realCause.getMessage());
                }

                // Canceled tasks, such as those ended by Stop, are neither retried nor counted.
                // Any other cause that is not a completion goes to RetryDownload with the
                // exception text, which is empty when there is no exception.
                if (cause != EndCause.COMPLETED && cause != EndCause.CANCELED ){
                    String resultStr = "";
                    if(realCause != null) {
                        resultStr = realCause.toString();
                    }
                    RetryDownload(task,resultStr, this);
                }else{
                    if (cause == EndCause.COMPLETED) {
                        // Completion goes through m_instant, which Start sets, so Start must have
                        // run on this instance first.
                        m_instant.OnDownloadCompleted(task);
                    }
                }
            }
        };
    }
}
