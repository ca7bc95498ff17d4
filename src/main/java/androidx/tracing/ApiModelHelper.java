package androidx.tracing;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.signals.UpdateSignalsRequest;
import android.adservices.topics.GetTopicsRequest;
import android.adservices.topics.GetTopicsResponse;
import android.adservices.topics.Topic;
import android.adservices.topics.TopicsManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

import androidx.work.impl.foreground.SystemForegroundService;

import java.util.List;

/**
 * Static helpers that wrap calls to newer platform APIs.
 */
public final class ApiModelHelper {
    /** Creates a new WebTriggerRegistrationRequest builder. */
    public static WebTriggerRegistrationRequest.Builder newWebTriggerRegistrationRequestBuilder(
            List webDestination, Uri appDestination) {
        return new WebTriggerRegistrationRequest.Builder(webDestination, appDestination);
    }

    /** Creates a new UpdateSignalsRequest builder. */
    public static UpdateSignalsRequest.Builder newUpdateSignalsRequestBuilder(Uri updateUri) {
        return new UpdateSignalsRequest.Builder(updateUri);
    }

    /** Creates a new GetTopicsRequest builder. */
    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    /** Casts the given object to GetTopicsResponse. */
    public static GetTopicsResponse castToGetTopicsResponse(Object object) {
        // The cast is checked at run time: an object of any other type throws ClassCastException,
        // while null passes through and is returned as null.
        return (GetTopicsResponse) object;
    }

    /** Casts the given object to Topic. */
    public static Topic castToTopic(Object object) {
        // A null argument is returned as null; any object that is not a Topic throws
        // ClassCastException.
        return (Topic) object;
    }

    /** Casts the given object to TopicsManager. */
    public static TopicsManager castToTopicsManager(Object object) {
        // Accepts an untyped object so callers need not name TopicsManager themselves; null passes
        // through unchanged.
        return (TopicsManager) object;
    }

    /** Creates a new JobInfo.TriggerContentUri. */
    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    /** Creates a new TracingConfig builder. */
    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /** Returns the TopicsManager class. */
    public static Class topicsManagerClass() {
        // Returns the class literal itself, so the caller gets TopicsManager without naming it.
        return TopicsManager.class;
    }

    /** Does nothing. */
    public static void noOp() {}

    /** Starts the service in the foreground with the given service type. */
    public static void startForeground(
            SystemForegroundService service,
            int notificationId,
            Notification notification,
            int foregroundServiceType) {
        // This is the three-argument startForeground overload, so the service type is passed on to
        // the platform together with the notification; the id is forwarded as given.
        service.startForeground(notificationId, notification, foregroundServiceType);
    }

    /** Returns the encrypted topics of the response. */
    public static List getEncryptedTopics(GetTopicsResponse getTopicsResponse) {
        // A null response throws NullPointerException here; the returned list comes straight from
        // the response.
        return getTopicsResponse.getEncryptedTopics();
    }

    /** Does nothing. */
    public static void noOp2() {}

    /** Does nothing. */
    public static void noOp3() {}
}
