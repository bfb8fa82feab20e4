/*
 * Queues circuit-breaker trigger and recovery events and posts them in batches over HTTP to an
 * event endpoint. The first call to addCircuitBreakerEvent builds the target URI once, under
 * double-checked locking on the volatile init flag. Each later call builds a TsfEventData from
 * configured identity values and the caller's arguments, then adds it to a bounded queue shared
 * with the scheduled report thread. report runs every second and drains that queue 50 events at a
 * time. Each batch is handed to postEvent, which opens its own HTTP client and logs failures
 * without resending.
 */
package org.springframework.cloud.tsf.circuitbreaker.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.tsf.serviceregistry.TsfRegistration;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.tsf.core.annotation.EnableTsfScheduling;
import org.springframework.tsf.core.annotation.TsfScheduled;

@Component
@EnableTsfScheduling
public class CircuitBreakerEventCollector {
	private static final Logger LOG = LoggerFactory.getLogger(CircuitBreakerEventCollector.class);

	/**
	 * Disabling HTML escaping keeps characters such as <, > and = literal in the JSON body instead
	 * of writing them as unicode escapes.
	 */
	Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * Host and port of the event endpoint; they are read only once, when the URI is first built.
	 */
	@Value("${tsf_event_master_ip:169.254.0.77}")
	private String eventMasterIp;

	@Value("${tsf_event_master_port:15200}")
	private Integer eventMasterPort;

	@Value("${tsf_app_id:}")
	private String appId;

	@Value("${tsf_region:}")
	private String region;

	@Value("${tsf_instance_id:}")
	private String instanceId;

	@Value("${tsf_namespace_id:}")
	private String tsfNamespaceId;

	@Value("${spring.application.name:}")
	private String serviceName;

	/**
	 * Takes the first defined key among tsf_token, consul.token, CONSUL_TOKEN,
	 * spring.cloud.consul.token and SPRING_CLOUD_CONSUL_TOKEN, else the empty string; it is sent
	 * as the token query parameter.
	 */
	@Value("${tsf_token:${consul.token:${CONSUL_TOKEN:${spring.cloud.consul.token:${SPRING_CLOUD_CONSUL_TOKEN:}}}}}")
	private String token;

	/**
	 * Queue capacity: once 1000 events are waiting, further events are dropped until report drains
	 * some.
	 */
	private static final Integer QUEUE_THRESHOLD = 1000;
	/**
	 * Largest number of events sent in one POST.
	 */
	private static final Integer MAX_BATCH_SIZE = 50;

	private static final String EVENT_NAME = "circuit_break";

	/**
	 * Status values stored on each event: STATUS_TRIGGER when a breaker opens, STATUS_RECOVER when
	 * it closes.
	 */
	public static final Byte STATUS_RECOVER = 0;
	public static final Byte STATUS_TRIGGER = 1;

	private static final String APP_ID_KEY = "app_id";
	private static final String NAMESPACE_ID_KEY = "namespace_id";
	private static final String SERVICE_NAME_KEY = "service_name";

	private static final String UPSTREAM_SERVICE_KEY = "upstream_service";
	private static final String UPSTREAM_NAMESPACE_ID_KEY = "upstream_namespace";

	private static final String DOWNSTREAM_SERVICE_KEY = "downstream_service";
	private static final String DOWNSTREAM_NAMESPACE_ID_KEY = "downstream_namespace";

	private static final String ISOLATION_OBJECT_KEY = "isolation_object";

	private static final String FAILURE_RATE_KEY = "failure_rate";
	private static final String SLOW_CALL_RATE_KEY = "slow_call_rate";

	/**
	 * Written by callers of addCircuitBreakerEvent and drained by the report thread;
	 * LinkedBlockingQueue handles that concurrency itself.
	 */
	private BlockingQueue<TsfEventData> eventQueue = new LinkedBlockingQueue(QUEUE_THRESHOLD);
	private List<TsfGenericEvent> failedEventList = new ArrayList(MAX_BATCH_SIZE);

	/**
	 * Volatile so the unsynchronized first read sees a completed initialization.
	 */
	private volatile boolean init = false;

	private URI uri;

	/**
	 * occurTime is stored as given; the log consumer passes epoch seconds.
	 */
	public void addCircuitBreakerEvent(long occurTime, Byte status, String targetServiceName, String targetNamespace, String isolationObject, String failureRate, String slowCallRate) {
		if (!init) {
			synchronized (this) {
				if (!init) {
					// init is set after the build, so a thread that sees it also sees uri. A failed
					// build is never retried: uri then stays null and every later event is dropped
					// by the check below.
					String normalizeInstance = TsfRegistration.normalizeForDns(instanceId);
					try {
						// Service name and normalized instance id are URL-encoded into the path,
						// so a service named "a b" yields the path /v1/event/a+b/<instance>.
						uri = new URIBuilder().setScheme("http").setHost(eventMasterIp).setPort(eventMasterPort).
								setPath(String.format("/v1/event/%s/%s", URLEncoder.encode(serviceName, "UTF-8"),
										URLEncoder.encode(normalizeInstance, "UTF-8"))).setParameter("token", token).build();
					} catch (URISyntaxException | UnsupportedEncodingException e) {
						LOG.error("[CIRCUIT BREAKER EVENT FATAL] Build event request url fail.", e);
					}
					init = true;
				}
			}
		}

		if (uri == null) {
			LOG.warn("build event request url fail, can not sent event.");
			return;
		}

		TsfEventData eventData = new TsfEventData();
		eventData.setOccurTime(occurTime);
		eventData.setEventName(EVENT_NAME);
		eventData.setStatus(status);
		List<TsfEventDataPair> dimensions = new ArrayList<>();
		dimensions.add(new TsfEventDataPair(APP_ID_KEY, appId));
		dimensions.add(new TsfEventDataPair(NAMESPACE_ID_KEY, tsfNamespaceId));
		dimensions.add(new TsfEventDataPair(SERVICE_NAME_KEY, serviceName));
		eventData.setDimensions(dimensions);

		List<TsfEventDataPair> additionalMsg = new ArrayList<>();
		additionalMsg.add(new TsfEventDataPair(UPSTREAM_SERVICE_KEY, serviceName));
		additionalMsg.add(new TsfEventDataPair(UPSTREAM_NAMESPACE_ID_KEY, tsfNamespaceId));
		additionalMsg.add(new TsfEventDataPair(DOWNSTREAM_SERVICE_KEY, targetServiceName));
		additionalMsg.add(new TsfEventDataPair(DOWNSTREAM_NAMESPACE_ID_KEY, targetNamespace));
		additionalMsg.add(new TsfEventDataPair(ISOLATION_OBJECT_KEY, isolationObject));
		additionalMsg.add(new TsfEventDataPair(FAILURE_RATE_KEY, failureRate));
		additionalMsg.add(new TsfEventDataPair(SLOW_CALL_RATE_KEY, slowCallRate));
		eventData.setAdditionalMsg(additionalMsg);
		// Appending the isolation object makes each isolated target its own source: instance "i1"
		// with object "x" gives "i1#x".
		eventData.setInstanceId(instanceId + "#" + isolationObject);

		try {
			// add, unlike offer, throws IllegalStateException when the queue is full; the catch
			// turns that into a warning, and the event is lost.
			eventQueue.add(eventData);
		} catch (Exception e) {
			LOG.warn("[TSF CIRCUIT BREAKER EVENT COLLECTOR] eventQueue is full. Log this event and drop it.");
		}
	}

	public BlockingQueue<TsfEventData> getEventQueue() {
		return eventQueue;
	}

	public List<TsfGenericEvent> getFailedEventList() {
		return failedEventList;
	}

	/**
	 * Fixed delay counts from the end of the previous run, so runs never overlap even when a POST
	 * is slow.
	 */
	@TsfScheduled(initialDelay = 1000, fixedDelay = 1000)
	public void report() {
		// Loops until the queue is empty, including events added meanwhile: 120 queued events
		// become batches of 50, 50 and 20, giving three POSTs.
		while (!eventQueue.isEmpty()) {
			List<TsfEventData> eventDataList = new ArrayList<>();
			TsfGenericEvent genericEvent = new TsfGenericEvent();
			eventQueue.drainTo(eventDataList, MAX_BATCH_SIZE);
			genericEvent.setEventData(eventDataList);

			genericEvent.setAppId(appId);
			genericEvent.setRegion(region);

			postEvent(genericEvent);
		}
	}

	/**
	 * A new client is built for every batch, with a 2 s connect timeout and 10 s limits for both
	 * the pool wait and the socket read.
	 */
	private void postEvent(TsfGenericEvent genericEvent) {
		StringEntity postBody = null;
		CloseableHttpClient httpClient = null;
		try {
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(2000).setConnectionRequestTimeout(10000).setSocketTimeout(10000).build();
			httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
			HttpPost httpPost = new HttpPost(uri);
			postBody = new StringEntity(gson.toJson(genericEvent), StandardCharsets.UTF_8);
			httpPost.setEntity(postBody);
			// 设置请求头
			httpPost.setHeader("Content-Type", "application/json");
			// 发送请求
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String resultString = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
			// Every failure here, whether a non-JSON body, a network error or a non-zero retCode,
			// ends in the catch below, and that batch is not queued again.
			EventResponse response = gson.fromJson(resultString, EventResponse.class);

			if (response.getRetCode() != 0) {
				throw new RuntimeException("Send circuit breaker event failed. Response = [" + resultString + "].");
			}
			LOG.debug("postEvent body:{}", postBody);
			LOG.info("Report Event To TSF event-center Success. Response is : {}", resultString);
		} catch (Exception e) {
			// With debug enabled the log holds the body and stack trace; otherwise it holds only
			// the exception message.
			if (LOG.isDebugEnabled()) {
				LOG.debug("[TSF CIRCUIT BREAKER EVENT COLLECTOR] Report to event-master failed, postBody:{}.", postBody, e);
			} else {
				LOG.warn("[TSF CIRCUIT BREAKER EVENT COLLECTOR] Report to event-master failed, msg:{}.", e.getMessage());
			}
		} finally {
			// Closing the client also closes its connection and the response.
			HttpClientUtils.closeQuietly(httpClient);
		}
	}

}
