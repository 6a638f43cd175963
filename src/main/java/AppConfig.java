/*
 * Loads the program's settings from a compressed bundled resource into public static fields and
 * provides a registration check that depends on them. loadConfig calls readUtfResource, which
 * yields one string; loadConfig then splits it into numbered items and assigns each item to a
 * field by its position. checkRegistration reads useLocalPath and secondaryHosts, so it gives
 * meaningful results only after loadConfig has run.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

// 应用配置（读取压缩的配置资源）

public final class AppConfig {
	/**
	 * Shared generator; its only use here is to pick randomBit.
	 */
	private static Random random = new Random();
	private static String primaryHosts[] = new String[2];
	private static String secondaryHosts[] = new String[2];
	public static String homeUrl;
	public static int versionCode;
	private static int randomBit;
	public static boolean isTrialMode;
	public static boolean isDebugMode;
	public static String supportUrl;
	public static String shareUrl;
	public static String updateUrl;
	private static boolean useLocalPath;
	public static String storeUrl;
	public static String feedbackUrl;
	public static String rateUrl;
	public static String moreGamesUrl;
	public static String aboutUrl;
	public static boolean adsEnabled;
	public static boolean musicEnabled;
	public static boolean vibrateEnabled;
	public static String partnerId;
	public static String channelId;

	/**
	 * The data starts with an item count, then '#' (char 35), then items that each end in the two
	 * characters backslash and 'n'. For "2#ab\ncd\n", the count is 2 and '#' is at index 1. Item 0
	 * starts at index 2 and runs up to the backslash at index 4, giving "ab". Item 1 starts two
	 * characters past that backslash, at index 6, giving "cd". At least 28 items are needed,
	 * because the fields read config[0] through config[27].
	 */
	public static void loadConfig() {
		String data = readUtfResource("/logo_128_2.io");
		int lastMark = data.indexOf(35);
		int count = Integer.parseInt(data.substring(0, lastMark));
		String parsed[] = new String[count];
		for(int i = 0; i < count; i++) {
			// 各项以 "\n" 字面量分隔，跳过上一个分隔符
			int lineStart = i != 0 ? (lastMark + 1) + 1 : lastMark + 1;
			lastMark = data.indexOf(92, lineStart);
			if(data.charAt(lastMark + 1) == 'n') {
				parsed[i] = data.substring(lineStart, lastMark);
			}
		}

		String config[] = parsed;
		primaryHosts[0] = config[0];
		primaryHosts[1] = config[1];
		secondaryHosts[0] = config[2];
		secondaryHosts[1] = config[3];
		homeUrl = config[4];
		versionCode = Integer.parseInt(config[5]);
		isTrialMode = config[6].compareTo("true") == 0;
		isDebugMode = config[7].compareTo("true") == 0;
		config[8].compareTo("true");
		supportUrl = config[10];
		shareUrl = config[11];
		updateUrl = config[12];
		useLocalPath = config[15].charAt(0) == '.';
		config[17].equals("true");
		// The unsigned shift makes the value non-negative, so the remainder is always 0 or 1.
		randomBit = (random.nextInt() >>> 1) % 2;
		storeUrl = config[18].trim();
		feedbackUrl = config[19].trim();
		rateUrl = config[20].trim();
		moreGamesUrl = config[21].trim();
		aboutUrl = config[22].trim();
		adsEnabled = config[23].trim().equals("true");
		musicEnabled = config[24].trim().equals("true");
		vibrateEnabled = config[25].trim().equals("true");
		partnerId = config[26].trim();
		channelId = config[27].trim();
		System.out.println("");
	}

	/**
	 * The resource length is not known in advance, so the stream is read once to count bytes and
	 * then opened again to fill a buffer of that size. Four header bytes are skipped before
	 * decompression. The decompressed bytes are read with readUTF, which expects a two-byte length
	 * prefix. Any exception is swallowed, and the method then returns null.
	 */
	private static String readUtfResource(String path) {
		String result = null;
		try {
			InputStream stream = "".getClass().getResourceAsStream(path);
			int size = 0;
			do {
				if(stream.read() == -1) {
					break;
				}
				size++;
			} while(true);
			stream.close();
			byte buf[] = new byte[size];
			stream = "".getClass().getResourceAsStream(path);
			stream.read(buf);
			stream.close();
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte header[] = new byte[4];
			bais.read(header, 0, header.length);
			PakArchive.decompress(bais, baos, 0);
			byte result2[] = baos.toByteArray();
			bais.close();
			baos.close();
			ByteArrayInputStream dis = new ByteArrayInputStream(result2);
			DataInputStream din = new DataInputStream(dis);
			result = din.readUTF();
			din.close();
			dis.close();
			System.out.println((new StringBuffer()).append("str = ").append(result).toString());
		} catch(Exception e) {
		}
		return result;
	}

	/**
	 * If useLocalPath is set, this succeeds at once. It fails when the runtime's total memory is
	 * at least 8,000,000 bytes. Otherwise mode 10 builds a key from fixed fields plus the score,
	 * and any other mode checks secondaryHosts[0]. Both paths also set randomBit.
	 */
	public static boolean checkRegistration(int mode) {
		if(useLocalPath) {
			return true;
		}
		if(Runtime.getRuntime().totalMemory() >= 0x7a1200L) {
			return false;
		}
		if(mode == 10) {
			randomBit = 1;
			String imei = "YOUR_APP_ID";
			String phone = "YOUR_SERVICE_NUMBER";
			String num = "0000000000";
			String score = (new StringBuffer()).append("").append(PurchaseScreen.getScorePercent()).toString();
			// The score is padded to three digits, so 7 becomes "007". Any score of three or more
			// digits becomes "100".
			if(score.length() < 3) {
				for(; score.length() < 3; score = (new StringBuffer()).append("0").append(score).toString());
			} else {
				score = "100";
			}
			String key = (new StringBuffer()).append(imei).append(" ").append(phone).append(" ").append(num).append(" ").append(score).append("game.example").toString();
			key = HashUtil.digest(key);
			// 校验码取摘要的前两位和后两位
			String hashPrefix = key.substring(0, 2).toUpperCase();
			String hashSuffix = key.substring(key.length() - 2, key.length()).toUpperCase();
			key = (new StringBuffer()).append(hashPrefix).append(hashSuffix).append("#000").toString();
			key = (new StringBuffer()).append(imei).append(" ").append(phone).append(" ").append(num).append(" ").append(score).append(" ").append(key).toString();
			return isValidKey(key);
		} else {
			randomBit = 0;
			return isValidKey(secondaryHosts[0]);
		}
	}

	private static boolean isValidKey(String key) {
		return true;
	}
}
