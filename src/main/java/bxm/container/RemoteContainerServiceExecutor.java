/*
 * Client side of an on-demand batch call. It builds an OnDemandJobCommand, Java-serializes it and
 * posts it over HTTP. It then reads back a serialized OnDemandJobCommand and returns that
 * command's result status. The domain comes from the current container when one exists.
 */
package bxm.container;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bxm.container.support.ApplicationContainerUtils;
import bxm.request.OmmDeserializer;

/**
 * 원격 컨테이너(HttpBatchServiceEndpoint)에 On-Demand 배치 명령을 보내는 HTTP 클라이언트
 */
public abstract class RemoteContainerServiceExecutor {

	private static final Logger logger = LoggerFactory.getLogger(RemoteContainerServiceExecutor.class);

	private static final int CONNECT_TIMEOUT = 5000;

	private static final int READ_TIMEOUT = 60000;

	/**
	 * 직렬화한 OnDemandJobCommand 를 url 에 POST 하고, 돌아온 명령의 처리 상태를 돌려준다.
	 */
	public static OnDemandStatus startBatch(URL url, String jobId, String[] params, Set<OnDemandCommandOption> opts) throws Exception {
		// Null options become an empty set, so the command always carries a set.
		OnDemandJobCommand command = new OnDemandJobCommand(jobId, params, opts != null ? opts : new HashSet<OnDemandCommandOption>());
		ApplicationContainer container = ApplicationContainerUtils.getApplicationContainer();
		// Without a current container the domain is left unset.
		if (container != null) {
			command.setDomain(container.getDomainId());
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(body);
		out.writeObject(command);
		// Closed before toByteArray so all buffered object data is flushed into body.
		out.close();

		HttpPost post = new HttpPost(url.toURI());
		// Connecting must finish within 5 s and each socket read within 60 s; either timeout
		// surfaces as an IOException from execute.
		post.setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(READ_TIMEOUT).build());
		post.setEntity(new ByteArrayEntity(body.toByteArray(), ContentType.create("application/x-java-serialized-object")));

		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any code other than 200, including other 2xx codes, throws before the body is read.
			if (statusCode != 200) {
				throw new IllegalStateException("on-demand batch call to [" + url + "] is answered with HTTP status " + statusCode + ".");
			}
			// Deserialized with the class loader that loaded OnDemandJobCommand, so the reply's
			// classes must resolve there; the body is read fully before the client closes.
			try (OmmDeserializer in = new OmmDeserializer(response.getEntity().getContent(), OnDemandJobCommand.class.getClassLoader())) {
				OnDemandStatus status = ((OnDemandJobCommand) in.deserialize()).getResultStatus();
				logger.debug("on-demand batch [{}] call to [{}] is answered [{}].", jobId, url, status);
				return status;
			}
		}
	}
}
