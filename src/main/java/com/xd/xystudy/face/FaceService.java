/*
 * Sends one named face-service call carrying the key, the app id, idNo as uniqueCode and an
 * optional base64 image, and returns a string read from the reply; the three static strings are
 * method values callers can pass.
 */
package com.xd.xystudy.face;

import org.a.a.h;
import org.a.a.j;

import com.xd.xystudy.http.RequestFactory;

public class FaceService {
	public static String registerPerson = "RegisterPerson";
	public static String unregisterPerson = "UnRegisterPerson";
	public static String verifyOneToOne = "VerifyOneToOneEx";
	
	public static String invokeFaceService(String method, String idNo, String imagedata){
		String key = "YOUR_FACE_SERVICE_KEY";
		String appId = "YOUR_FACE_SERVICE_APP_ID";
		
		
		String URL = "http://faceservice.example/FaceServices/";
		String strUrl = String.format("%s%s", URL, method);
		
		h request = new h(URL, method);
		request.b("key", key);
		request.b("appID", appId);
		request.b("uniqueCode", idNo);
		// With null imagedata the imageBase64 field is left out of the request entirely.
		if(imagedata != null){
			request.b("imageBase64", imagedata);
		}
		j envelope = new j(100);
		envelope.b = request;
		envelope.p = false;
		envelope.a(request);
		
		org.a.b.a_2 ht2 = new org.a.b.a_2(RequestFactory.serverUrl("http://203.0.113.1:8006/FaceService.asmx"));
		try {
			ht2.a(strUrl, envelope);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while sending returns the fixed string "20" instead of throwing.
			return "20";
		}
		h response=(h)envelope.a;
		return response.a_(0).toString();
	}
}
