package stubserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The SOAP face service (stand-in): VerifyOneToOneEx(key, appID, uniqueCode, imageBase64) answers
 * "0" when the student has a face photo stored and the image decodes as a picture, else the code
 * the course screens show for the case.
 */
class FaceService {

	static byte[] answer(StubServer server, String soapAction, byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		String action = soapAction == null ? "" : soapAction.replace("\"", "");
		String method = action.substring(action.lastIndexOf('/') + 1);
		String ns = action.substring(0, action.lastIndexOf('/') + 1);
		if (!"VerifyOneToOneEx".equals(method))
			return envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>未知方法:" + method
					+ "</faultstring></soap:Fault>");
		String code = verify(server, value(doc, "uniqueCode"), value(doc, "imageBase64"));
		return envelope("<" + method + "Response xmlns=\"" + ns + "\"><" + method + "Result>" + code + "</" + method
				+ "Result></" + method + "Response>");
	}

	private static String verify(StubServer server, String idNumber, String image) {
		JsonObject student = server.byIdNumber(idNumber);
		if (image == null || image.trim().isEmpty())
			return "11"; // 没采集到人脸照片
		if (student == null || server.face(student) == null)
			return "1"; // 人脸验证失败: nothing to compare with
		try {
			if (ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image))) == null)
				return "10"; // 未检测到人脸
		} catch (Exception e) {
			return "10";
		}
		return "0";
	}

	private static String value(Document doc, String name) {
		NodeList list = doc.getElementsByTagNameNS("*", name);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}
}
