/*
 * STAND-IN, not part of the product. It stands in for the BXM online service container (an online BXM instance
 * serving application services over HTTP) that a remote-service step (PartitionedRemoteServiceTasklet with
 * RemoteServiceChunkProcessor) calls at the SERVICE_URL rows of F_BATCH_DISTD_SERVICEINFO. That container is not this
 * project's and can't be had here. This one listens on 127.0.0.1, decodes each POSTed request (the fixed-length
 * ExtendedBxmSystemHeader record followed by the item's record) with the project's own OMM_FLD marshaller, keeps what
 * it received and answers 200 with the header record; a request it can't decode is answered 500.
 *
 * Run: java -cp <classes>:<stubs classes>:<dependencies> bxm.stub.RemoteServiceStub <port> <item record class>
 */
package bxm.stub;

import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.factory.BxmMarshallerFactory;
import bxm.omm.root.IOmmObject;
import bxm.request.ExtendedBxmSystemHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.springframework.util.StreamUtils;

public class RemoteServiceStub implements HttpHandler {

	private final HttpServer server;
	private final Class<?> itemType;
	private final List<ExtendedBxmSystemHeader> headers = Collections.synchronizedList(new ArrayList<ExtendedBxmSystemHeader>());
	private final List<IOmmObject> items = Collections.synchronizedList(new ArrayList<IOmmObject>());

	/**
	 * Starts serving on 127.0.0.1 at the port (0: any free port).
	 */
	public RemoteServiceStub(int port, Class<?> itemType) throws IOException {
		this.itemType = itemType;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/service";
	}

	public List<ExtendedBxmSystemHeader> getHeaders() {
		return headers;
	}

	public List<IOmmObject> getItems() {
		return items;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try {
			byte[] body = StreamUtils.copyToByteArray(exchange.getRequestBody());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			String encoding = contentType != null && contentType.contains("charset=")
					? contentType.substring(contentType.indexOf("charset=") + 8).trim() : Charset.defaultCharset().name();
			IBxmMarshaller marshaller = BxmMarshallerFactory.newInstance().getMarshaller(BxmMarshallerFactory.Marshaller.OMM_FLD);
			ByteArrayOutputStream blank = new ByteArrayOutputStream();
			marshaller.marshal(new ExtendedBxmSystemHeader(), blank, encoding);
			int headerLength = blank.size();
			ExtendedBxmSystemHeader header = (ExtendedBxmSystemHeader) marshaller.unmarshal(ExtendedBxmSystemHeader.class,
					Arrays.copyOfRange(body, 0, headerLength), encoding);
			IOmmObject item = (IOmmObject) marshaller.unmarshal(itemType, Arrays.copyOfRange(body, headerLength, body.length), encoding);
			headers.add(header);
			items.add(item);
			answer = Arrays.copyOfRange(body, 0, headerLength);
		} catch (Exception e) {
			status = 500;
			answer = String.valueOf(e).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		RemoteServiceStub stub = new RemoteServiceStub(Integer.parseInt(args[0]),
				Thread.currentThread().getContextClassLoader().loadClass(args[1]));
		System.out.println("remote service stand-in at " + stub.getUrl());
	}
}
