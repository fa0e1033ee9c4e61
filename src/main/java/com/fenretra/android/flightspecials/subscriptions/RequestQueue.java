/*
 * Runs queued subscription requests with a cap on how many execute at once, and keeps every live
 * queue in a shared static list. Requests passed to add wait in queuedList. processRequests moves
 * them first-in first-out into processingList, sets this queue as their manager and starts each
 * one until the cap is reached. Each request reports back through requestComplete, which re-adds a
 * retry copy, saves the result, or pulls more work, and it calls the listener once both lists are
 * empty. After onDestroy the queue ignores new requests and completions.
 */
package com.fenretra.android.flightspecials.subscriptions;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RequestQueue {
    private static final String TAG = RequestQueue.class.getSimpleName();

    public static final int DEFAULT_MAX_SIMULTANEOUS_REQUESTS = 10;

    /**
     * Queues enter this list through createQueue and leave it through removeQueue or destroy; it
     * is a plain ArrayList shared by all callers.
     */
    public static ArrayList<RequestQueue> sQueues = new ArrayList<RequestQueue>();

    public static RequestQueue createQueue(SubscriptionManager manager, OnQueueFinishedListener listener) {
        return addQueue(new RequestQueue(manager, listener));
    }

    private static RequestQueue addQueue(RequestQueue queue) {
        sQueues.add(queue);
        return queue;
    }

    public static void removeQueue(RequestQueue queue) {
        // The queue is destroyed before it is removed, so its in-flight requests are cancelled
        // rather than left running.
        queue.onDestroy();
        sQueues.remove(queue);
    }

    public static void destroy() {
        for (RequestQueue queue : sQueues) {
            queue.onDestroy();
        }
        sQueues.clear();
    }

    public final String address;
    private final SubscriptionManager manager;

    private ArrayList<SubscriptionRequest.QueuedRequest> queuedList;
    private ArrayList<SubscriptionRequest.QueuedRequest> processingList;
    private int maxRequestsAtOnce;
    private final OnQueueFinishedListener listener;

    private boolean destroyed;

    private RequestQueue(SubscriptionManager manager, OnQueueFinishedListener listener) {
        queuedList = new ArrayList<SubscriptionRequest.QueuedRequest>();
        processingList = new ArrayList<SubscriptionRequest.QueuedRequest>();
        maxRequestsAtOnce = DEFAULT_MAX_SIMULTANEOUS_REQUESTS;
        destroyed = false;

        this.manager = manager;
        this.listener = listener;

        // the registration id, if there is one, serves as the queue's address
        address = manager.hasRegistrationId() ? manager.getRegistrationId() : null;
    }

    /**
     * Raising the cap starts waiting requests at once; lowering it stops nothing already running
     * and only limits new starts.
     */
    public synchronized void setMaxSimultaneousRequests(int maxRequests) {
        this.maxRequestsAtOnce = maxRequests;
        processRequests();
    }

    public synchronized void add(List<? extends SubscriptionRequest.QueuedRequest> queuedRequests) {
        if (!destroyed) {
            queuedList.addAll(queuedRequests);
            processRequests();
        }
    }

    public synchronized void add(SubscriptionRequest.QueuedRequest queuedRequest) {
        if (!destroyed) {
            queuedList.add(queuedRequest);
            processRequests();
        }
    }

    protected synchronized void processRequests() {
        if (destroyed) {
            Log.i(TAG, "destroyed: returning from processRequests()");
        } else{
            // For example, with a cap of 10, 3 requests processing and 12 queued, 7 are started
            // and 5 stay queued.
            while (processingList.size() < maxRequestsAtOnce && queuedList.size() > 0) {
                SubscriptionRequest.QueuedRequest request = queuedList.remove(0);
                Log.i(TAG, "PROCESS ID: " + request.getId());
                request.setManagingQueue(this);
                request.beginExecute();
                processingList.add(request);
            }
        }
    }

    public synchronized void requestComplete(SubscriptionRequest.QueuedRequest queuedRequest) {

        Log.i(TAG, "requesetComplete: ID: " + queuedRequest.getId());

        if (!destroyed) {
            processingList.remove(queuedRequest);

            // Only a failed request that allows retries is retried; a failed request without
            // retries takes the else branch, where onSave is skipped but the queue still moves on.
            if (!queuedRequest.successful() && queuedRequest.shouldRetryOnFail()) {
                // the request failed, retry it
                Log.i(TAG, "Request UNsuccessful, retrying");
                if (manager.isNetworkAvailable()) {
                    // recreate supplies a fresh copy to queue again; add re-enters this monitor on
                    // the same thread, which Java's reentrant synchronized allows, and then starts
                    // more work.
                    add(queuedRequest.recreate());
                } else {
                    // When offline, the failed request is dropped and the manager is told to sync
                    // on the next launch instead.
                    manager.setSyncOnNextLaunch(true);
                    if (queuedList.size() == 0 && processingList.size() == 0) {
                        notifyListener();
                    } else {
                        processRequests();
                    }
                }
            } else {
                if (queuedRequest.successful()) {
                    Log.i(TAG, "Request Successful, Calling OnSave()");
                    queuedRequest.onSave(manager);
                }
                queuedRequest.setManagingQueue(null);

                // The listener fires only when nothing is waiting and nothing is running.
                if (queuedList.size() == 0 && processingList.size() == 0) {
                    notifyListener();
                } else {
                    processRequests();
                }
            }
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onQueueFinished(this);
        }
    }

    /**
     * Marks the queue destroyed and cancels each in-flight request with cancel(false). Every other
     * method checks destroyed before it touches the lists, and the null checks make a second call
     * do nothing.
     */
    public synchronized void onDestroy() {
        destroyed = true;
        if (queuedList != null) {
            queuedList.clear();
            queuedList = null;
        }
        if (processingList != null) {
            for (SubscriptionRequest.QueuedRequest requests : processingList) {
                requests.cancel(false);
            }

            processingList.clear();
            processingList = null;
        }
    }

    public interface OnQueueFinishedListener {
        void onQueueFinished(RequestQueue queue);
    }
}
