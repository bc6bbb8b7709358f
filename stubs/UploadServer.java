// Stand-in for the crash-report upload server (fupload.php): listens on 127.0.0.1 only,
// answers GET with 200, and stores the file of a multipart/form-data POST in DIR under its
// own name. Run: java stubs/UploadServer.java PORT DIR
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

	public static void main(String[] args) throws Exception {
		File dir = new File(args[1]);
		dir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			int code = 200;
			if (exchange.getRequestMethod().equals("POST")) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				String text = new String(body, StandardCharsets.ISO_8859_1);
				String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(text);
				int boundary = contentType == null ? -1 : contentType.indexOf("boundary=");
				code = 400;
				if (boundary >= 0 && m.find()) {
					String name = new File(m.group(1)).getName();
					int start = text.indexOf("\r\n\r\n", m.end()) + 4;
					int end = text.indexOf("\r\n--" + contentType.substring(boundary + 9), start);
					if (start >= 4 && end >= 0) {
						Files.write(new File(dir, name).toPath(), Arrays.copyOfRange(body, start, end));
						System.out.println("stored " + name);
						code = 200;
					}
				}
			}
			exchange.sendResponseHeaders(code, -1);
			exchange.close();
		});
		server.start();
		System.out.println("listening on 127.0.0.1:" + args[0]);
	}
}
