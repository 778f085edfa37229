package stubserver;

import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * The study site's picture captcha (stand-in): a 310x130 picture with numbered points to tap in
 * order, remembered per token, and the check of the taps against them.
 */
class Captcha {

	static final int W = 310, H = 130, POINTS = 3, TOLERANCE = 20, R = 13;

	private final Map<String, int[][]> points = new HashMap<>();
	private final Random random = new Random();
	private int passes;

	synchronized byte[] image(String token) throws IOException {
		int[][] p = new int[POINTS][];
		for (int i = 0; i < POINTS; i++) {
			int x, y;
			boolean near;
			do {
				x = R + 10 + random.nextInt(W - 2 * (R + 10));
				y = R + 10 + random.nextInt(H - 2 * (R + 10));
				near = false;
				for (int j = 0; j < i; j++)
					near |= Math.hypot(x - p[j][0], y - p[j][1]) < 3 * R;
			} while (near);
			p[i] = new int[] {x, y};
		}
		points.put(String.valueOf(token), p);
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xEEF3F8));
		g.fillRect(0, 0, W, H);
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(0xB0C4DE));
			g.drawLine(random.nextInt(W), random.nextInt(H), random.nextInt(W), random.nextInt(H));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		for (int i = 0; i < POINTS; i++) {
			g.setColor(new Color(0xD9534F));
			g.fillOval(p[i][0] - R, p[i][1] - R, 2 * R, 2 * R);
			g.setColor(Color.WHITE);
			String n = String.valueOf(i + 1);
			g.drawString(n, p[i][0] - g.getFontMetrics().stringWidth(n) / 2, p[i][1] + 6);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** result is "x,y_x,y_..." in tap order; a pass forgets the points and returns a pass number. */
	synchronized JsonObject check(String token, String result) {
		JsonObject reply = new JsonObject();
		int[][] p = points.get(String.valueOf(token));
		String[] taps = result == null || result.isEmpty() ? new String[0] : result.split("_");
		String msg = null;
		if (p == null) {
			msg = "验证码已失效,请重新获取";
		} else if (taps.length != p.length) {
			msg = String.format("请按顺序点击全部%d个数字", p.length);
		} else {
			for (int i = 0; i < p.length && msg == null; i++) {
				String[] xy = taps[i].split(",");
				try {
					if (xy.length != 2 || Math.hypot(Integer.parseInt(xy[0].trim()) - p[i][0],
							Integer.parseInt(xy[1].trim()) - p[i][1]) > TOLERANCE)
						msg = String.format("第%d个数字位置不对", i + 1);
				} catch (NumberFormatException e) {
					msg = "验证数据格式错误";
				}
			}
		}
		if (msg == null) {
			points.remove(String.valueOf(token));
			reply.addProperty("msg", "success");
			reply.addProperty("code", ++passes);
		} else {
			reply.addProperty("msg", msg);
			reply.addProperty("code", 0);
		}
		return reply;
	}

	/** The points last drawn for a token, {x, y} in tap order, or null. */
	synchronized int[][] points(String token) {
		return points.get(String.valueOf(token));
	}
}
