/*
 * Builds and runs the HTTP calls that keep price-alert subscriptions in step with the backend,
 * each keyed by the device's registration address. List fetches the subscriptions stored under
 * that address and turns each JSON element into a ServerLink, while Add, Delete and ChangeAddress
 * send POST, DELETE and PUT requests. Add and Delete are QueuedRequests: a RequestQueue installs
 * itself with setManagingQueue and starts them with beginExecute. It hears back through
 * requestComplete whether the task finished or was cancelled, and can then read successful() and
 * shouldRetryOnFail(), call onSave, or call recreate for a retry. beginExecute reads
 * queue.address, so setManagingQueue must be called first.
 */
package com.fenretra.android.flightspecials.subscriptions;

import android.os.AsyncTask;
import android.util.Log;

import com.fenretra.android.flightspecials.feed.AbstractFeedLoader;
import com.fenretra.android.flightspecials.feed.HttpManager;
import com.fenretra.android.flightspecials.feed.JSONLoader;
import com.fenretra.android.flightspecials.feed.Specifications;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.reporting.SiteCatalyst;
import com.fenretra.android.flightspecials.util.CalendarUtils;
import com.fenretra.android.flightspecials.util.UserPreferences;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionRequest {
  /**
   * Loads the subscriptions registered under the current address; the SubscriptionManager given as
   * listener is handed to AbstractFeedLoader.
   */
  public static class List extends AbstractFeedLoader {

    private static final String TAG = "SubscriptionRequest.List";
    private final String address;

    public List(SubscriptionManager listener) {
      super(listener);
      // The address is read once, at construction, so a registration id that changes later is not
      // seen by this loader.
      address = listener.getRegistrationId();
    }

    /**
     * Starts the request, cancelling it when there is no registration address
     */
    public void execute() {
      // With no address the task is cancelled and then still executed with one empty argument, so
      // it goes through AsyncTask's cancelled path without making a request.
      if(address == null) {
        cancel(true);
        super.execute("");
        return;
      }
      // The base URL and the fixed service credentials become the three task params.
      super.execute(Specifications.SubscriptionSpecs.getBaseUrl(address),
          Specifications.SubscriptionSpecs.USERNAME, Specifications.SubscriptionSpecs.PASSWORD);
    }

    @Override
    protected java.util.List<?> doInBackground(String... params) {
      // Catches the cancelled no-address case, so the parent never receives the empty URL.
      if(isCancelled())
        return null;
      return super.doInBackground(params);
    }

    /**
     * Logs each element, then maps the array elements to ServerLinks in order. A null or empty
     * array gives an empty list, not null. A non-object element makes getJSONObject throw
     * JSONException, which leaves this method.
     */
    @Override
    protected java.util.List<SubscriptionManager.ServerLink> process(JSONArray json) throws JSONException {
      ArrayList<SubscriptionManager.ServerLink> ret = new ArrayList<SubscriptionManager.ServerLink>();

      if(json == null)
        Log.i(TAG, "jsonArray is NULL");
      else {
        for(int i = 0; i < json.length(); i++) {
          Log.i(TAG, String.format("%d: %s", i, json.getJSONObject(i).toString()));
        }
      }
      if(json == null || json.length() == 0) {
        return ret;
      }
      for(int i = 0; i < json.length(); i++) {
        JSONObject object = json.getJSONObject(i);
        ret.add(new SubscriptionManager.ServerLink(object));
      }
      return ret;
    }
  }

  /**
   * Base for Add and Delete. AsyncTask calls either onPostExecute or onCancelled for a run, and
   * both route to notifyComplete, so the queue is told in either case.
   */
  public abstract static class QueuedRequest extends AsyncTask<String, Void, Void> {
    protected RequestQueue queue = null;
    /**
     * Set by subclasses in doInBackground, or directly in the no-address case; the queue reads it
     * through successful().
     */
    protected boolean successful = false;

    public abstract void beginExecute();
    /**
     * An AsyncTask instance can execute only once, so a retry needs a fresh request carrying the
     * same payload.
     */
    public abstract QueuedRequest recreate();
    public abstract boolean successful();
    public abstract String getId();

    public void onSave(SubscriptionManager manager) {
    }

    /**
     * By default a failed request is retried unless it was cancelled.
     */
    public boolean shouldRetryOnFail() {
      return !this.isCancelled();
    }

    public void setManagingQueue(RequestQueue queue) {
      this.queue = queue;
    }

    @Override
    protected void onPostExecute(Void result) {
      notifyComplete();
    }

    @Override
    protected void onCancelled() {
      notifyComplete();
    }

    /**
     * A request with no managing queue completes without telling anyone.
     */
    protected void notifyComplete() {
      if(queue != null)
        queue.requestComplete(this);
    }
  }

  public static class Add extends QueuedRequest {
    private final Subscription subscription;
    private static final String PARAM_ORIGIN = "?origin=%s";
    private static final String PARAM_DESTINATION = "&destination=%s";
    private static final String PARAM_CABIN_OF_SERVICE = "&cabinOfService=%s";
    private static final String PARAM_START_DATE = "&travelStartDate=%s";
    private static final String PARAM_END_DATE = "&travelEndDate=%s";
    private static final String PARAM_MAX_PRICE = "&maximumPrice=%d";
    private static final String TAG = "SubscriptionRequest.Add";
    private final SubscriptionLink link;
    private final String id;

    public Add(Subscription sub, SubscriptionLink link) {
      this.subscription = sub;
      this.link = link;
      // The id is built from the route alone, e.g. "Add:JFK to LAX", so two Adds for the same
      // route share an id.
      this.id = "Add:"+link.origin+" to "+link.destination;
    }

    @Override
    public void beginExecute() {
      // No address: the request is marked cancelled and successful, then executed so that
      // onCancelled still reports to the queue; shouldRetryOnFail is false once cancelled.
      if(queue.address == null) {
        cancel(true);
        successful=true;
        super.execute();
      }
      else {
        StringBuilder url = new StringBuilder(Specifications.SubscriptionSpecs.getBaseUrl(
            queue.address));
        // The origin is always sent. The destination is sent only when it is not the
        // all-destinations airport, and the cabin only when it is not ALL.
        url.append(String.format(PARAM_ORIGIN, link.origin));
        if(!link.destination.equals(Airport.getAllDestinationsAirport().getIataCode()))
          url.append(String.format(PARAM_DESTINATION, link.destination));
        if(Subscription.Cabin.getCabin(subscription.cabinOfService) != Subscription.Cabin.ALL)
          url.append(String.format(PARAM_CABIN_OF_SERVICE, subscription.cabinOfService));
        // An end date of Long.MAX_VALUE means no range, so neither date is sent. If the start lies
        // after the end, the start sent is one millisecond before the end, so it is never after
        // the end.
        if(subscription.travelEndDate != Long.MAX_VALUE) {
          if(subscription.travelStartDate > subscription.travelEndDate) {
            url.append(String.format(
                PARAM_START_DATE,
                CalendarUtils.getLongAsString("yyyy-MM-dd",
                    subscription.travelEndDate-1)
                )
              );
          }
          else {
            url.append(String.format(
                PARAM_START_DATE,
                CalendarUtils.getLongAsString("yyyy-MM-dd",
                    subscription.travelStartDate)
                )
              );
          }
          url.append(String.format(
              PARAM_END_DATE,
              CalendarUtils.getLongAsString("yyyy-MM-dd",
                  subscription.travelEndDate)
              )
            );
        }
        // Integer.MAX_VALUE means no price cap.
        if(subscription.maxPrice != Integer.MAX_VALUE)
          url.append(String.format(PARAM_MAX_PRICE, subscription.maxPrice));
        // doInBackground reads these as params[0], params[1] and params[2].
        super.execute(url.toString(), Specifications.SubscriptionSpecs.USERNAME,
            Specifications.SubscriptionSpecs.PASSWORD);
      }
    }

    @Override
    protected Void doInBackground(String... params) {
      if(!isCancelled()) {
        // POSTs with the filters in the query string and no body. The response's "id" becomes the
        // link's server id and the link is enabled. Any failure, such as a network error, bad JSON
        // or a missing id, is only printed and leaves successful false.
        try {
          Log.i(TAG, "Link: "+link.toString());
          Log.i(TAG, "Url+Params: "+params[0]);
          String responseStr = JSONLoader.getJSONPayload(new HttpPost(params[0]), params[1],
              params[2]);
          Log.i(TAG, "RESPONSE: "+responseStr);
          JSONObject json = new JSONObject(responseStr);
          Log.i(TAG, "ID: "+json.getString("id"));
          link.linkId = json.getString("id");
          link.enabled = true;
          successful = true;
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
      return null;
    }

    @Override
    public void onSave(SubscriptionManager manager) {
      link.save(manager);
    }

    @Override
    public QueuedRequest recreate() {
      return new SubscriptionRequest.Add(subscription, link);
    }
    @Override
    public boolean successful() {
      return successful;
    }

    @Override
    public String getId() {
      return id;
    }

    /**
     * The queue is told first; the created-alert event follows only on success, and errors from
     * reporting are caught so completion is unaffected.
     */
    @Override
    protected void notifyComplete() {
      super.notifyComplete();
      if(successful) {
        try {
          SiteCatalyst.get().alertCreated(link.origin, link.destination, subscription.maxPrice);
        }
        catch(Exception e) {
          Log.i(TAG, "Error reporting alert created");
          e.printStackTrace();
        }
      }
    }
  }

  public static class Delete extends QueuedRequest {
    private final SubscriptionManager.Deleteable link;
    /**
     * Starts true. Any server response, whatever its status, clears it, and an exception from the
     * call sets it again.
     */
    private boolean retryOnFail = true;
    private static final String TAG = "SubscriptionRequest.Delete";

    public Delete(SubscriptionManager.Deleteable link) {
      this.link = link;
    }

    @Override
    protected Void doInBackground(String... params) {
      if(!isCancelled()) {
        // Id "0" is what onSave writes after a deletion, so such a link counts as deleted without
        // a call.
        if(link.getId().equals("0"))
          successful = true;
        else {
          try {
            HttpResponse response = HttpManager.getHttpManager().execute(new HttpDelete(params[0]),
                params[1], params[2]);
            Log.i(TAG, link.toString()+" response : "+response.getStatusLine().getReasonPhrase());
            // Only 204 No Content counts as success; other statuses still end the request without
            // a retry.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT)
              successful = true;

            // Consuming the entity releases the underlying connection back to the HTTP client.
            HttpEntity entity = response.getEntity();
            if(entity != null) {
              entity.consumeContent();
            }
            retryOnFail = false;
          }
          catch(Exception e) {
            retryOnFail = true;
            e.printStackTrace();
          }
        }
      }
      return null;
    }

    @Override
    public boolean shouldRetryOnFail() {
      return retryOnFail;
    }

    @Override
    public void onSave(SubscriptionManager manager) {
      // Only a SubscriptionLink is updated locally: it is disabled, its id is reset to "0" and it
      // is saved. Other Deleteables are left unchanged.
      if(SubscriptionLink.class.isInstance(link)) {
        SubscriptionLink subscriptionLink = (SubscriptionLink) link;
        subscriptionLink.enabled = false;
        subscriptionLink.linkId = "0";
        subscriptionLink.save(manager);
      }
    }

    @Override
    public QueuedRequest recreate() {
      return new SubscriptionRequest.Delete(link);
    }

    @Override
    public boolean successful() {
      return successful;
    }

    @Override
    public String getId() {
      // For example "SubscriptionLink:123": the link's class name and its id.
      return new StringBuilder(link.getClass().getSimpleName()).append(":").append(link.getId())
        .toString();
    }

    @Override
    public void beginExecute() {
      if(queue.address == null) {
        cancel(true);
        successful=true;
        super.execute();
      }
      else {
        // The delete URL is the base URL with the link id appended directly.
        String url = new StringBuilder(
            Specifications.SubscriptionSpecs.getBaseUrl(queue.address)).append(link.getId())
            .toString();
        super.execute(url, Specifications.SubscriptionSpecs.USERNAME,
            Specifications.SubscriptionSpecs.PASSWORD);
      }
    }
  }

  /**
   * Moves the server-side subscriptions from the stored current address to a pending new one; both
   * addresses live in the preferences.
   */
  public static class ChangeAddress extends AsyncTask<Void, Void, Void> {
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String TAG = ChangeAddress.class.getSimpleName();
    private static final String BODY_FORMAT = "newDeliveryType=GCM&newDeliveryAddress=%s";
    private final UserPreferences prefs;

    public ChangeAddress(UserPreferences prefs) {
      this.prefs = prefs;
    }

    @Override
    protected Void doInBackground(Void... params) {
      Log.i(TAG, "Changing GCM delivery address on backend");

      String newAddress = prefs.getString("new_gcm_registration_id", null);
      // If we have no new address, we're already in complete sync
      if(newAddress == null)
        return null;
      String currentAddress = prefs.getString("gcm_registration_id", null);
      // If we have no current address, we cannot find the current registered subscriptions
      if(currentAddress == null)
        return null;
      // The PUT targets the URL of the current address and carries the new address in a
      // form-encoded body.
      String url = Specifications.SubscriptionSpecs.getBaseUrl(currentAddress);
      String body = String.format(BODY_FORMAT, newAddress);
      try {
        HttpPut put = new HttpPut(url);
        StringEntity entity = new StringEntity(body);
        entity.setContentType(CONTENT_TYPE);
        put.setEntity(entity);
        HttpResponse response = HttpManager.getHttpManager().execute(put,
            Specifications.SubscriptionSpecs.USERNAME, Specifications.SubscriptionSpecs.PASSWORD);
        Log.i(TAG, "Change address response : "+response.getStatusLine().getReasonPhrase());
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
          Log.i(TAG, "ChangeAddress Succeeded");
          // If we successfully changed the address, move the new address into current
          prefs.save("gcm_registration_id", newAddress);
          // And null out the new address field since the two addresses are now in sync
          prefs.save("new_gcm_registration_id", null);
        }
        else
          Log.i(TAG, "ChangeAddress Failed: ResponseCode: "+response.getStatusLine().getStatusCode());
        // On any status other than 204, or on an exception, both preferences stay as they were, so
        // a later run attempts the same change again.
        HttpEntity responseEntity = response.getEntity();
        if(responseEntity != null) {
          responseEntity.consumeContent();
        }
      }
      catch(Exception e) {
        Log.i(TAG, "ChangeAddress Failed");
        e.printStackTrace();
      }
      return null;
    }
  }
}
