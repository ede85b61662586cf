package com.meltavan.ca;

import com.meltavan.PKCS7;

import java.util.concurrent.Semaphore;

public class CaApi {
	private static Semaphore semaphore;
	
    static {
    	try {
    		// Permits are half the processor count with a minimum of one, so a single core gives 1
    		// and eight cores give 4.
    		int jobs = Runtime.getRuntime().availableProcessors() / 2;
    		semaphore = new Semaphore(jobs == 0 ? 1 : jobs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 加密并签名
	 * @param cert Base64编码的公钥证书
	 * @param pfx 证书库数据
	 * @param pass 证书库密码
	 * @param text 待加密数据
	 * @param rflag 未使用
	 * @return 密文
	 * @throws Exception
	 */
	public static byte[] encrypt7sign(String cert, byte[] pfx, String pass, String text, boolean rflag) throws Exception {	    	
		// The flag is ignored, and an empty path is passed to PKCS7.getInstance.
		return encrypt7sign(cert, pfx, pass, text, "");
	}
	/**
	 * 解密并验签
	 * @param cert Base64编码的公钥证书
	 * @param pfx 证书库数据
	 * @param pass 证书库密码
	 * @param data 待解密数据
	 * @param rflag 未使用
	 * @return 明文
	 * @throws Exception
	 */
    public static String decrypt7check(String cert, byte[] pfx, String pass, byte[] data, boolean rflag) throws Exception {
		return decrypt7check(cert, pfx, pass, data, "");
	}
    /**
     * 加密并签名
     * @param cert Base64编码的公钥证书
	 * @param pfx 证书库数据
	 * @param pass 证书库密码
     * @param text 待加密数据
     * @return 密文
     * @throws Exception
     */
    public static byte[] encrypt7sign(String cert, byte[] pfx, String pass, String text) throws Exception {
		return encrypt7sign(cert, pfx, pass, text, "");
	}
    /**
     * 解密并验签
     * @param cert Base64编码的公钥证书
	 * @param pfx 证书库数据
	 * @param pass 证书库密码
     * @param data 待解密数据
     * @return 明文
     * @throws Exception
     */
    public static String decrypt7check(String cert, byte[] pfx, String pass, byte[] data) throws Exception {
		return decrypt7check(cert, pfx, pass, data, "");
	}
	public static byte[] encrypt7sign(String cert, byte[] pfx, String pass, String text, String path) throws Exception {
		String trust = TrustInstance.trustInstance();
		// Acquired outside the try, so an interrupted wait throws without releasing a permit it
		// never got.
		semaphore.acquire();
		PKCS7 pkcs;
		byte[] responseData;
		try {
			pkcs = PKCS7.getInstance(path);
			responseData = pkcs.signedAndEnvelopedMulti(trust, cert, pfx, pass, text.getBytes("UTF-8"));
		} finally {
			semaphore.release();
		}
		// A null result means failure. The error text is read after the permit is released.
		if (null == responseData) {
			throw new Exception("加密并签名失败：" + pkcs.getLastError());
		}
		return responseData;
	}
	
    public static String decrypt7check(String cert, byte[] pfx, String pass, byte[] data, String path) throws Exception {
		String trust = TrustInstance.trustInstance();
		semaphore.acquire();
		PKCS7 pkcs;
		PKCS7 output;
		try {
			pkcs = PKCS7.getInstance(path);
			output = pkcs.unpackMulti(trust, pfx, pass, data); 
		} finally {
			semaphore.release();
		}
		if (null == output) {
			throw new Exception("解密并验签失败：" + pkcs.getLastError());
		}
		// 签名证书须与传入证书一致（忽略换行和制表符）
    	// Only tabs and line breaks are stripped before comparing. Spaces and other differences
    	// still cause rejection.
    	if (!output.sigCert.replaceAll("[\\t\\n\\r]", "").equals(cert.replaceAll("[\\t\\n\\r]", ""))) {
    		throw new Exception("验证签名失败，请使用正确的签名证书");
    	}
		// UTF-8 matches the encoding used by encrypt7sign.
		return new String(output.data, "UTF-8");
	}
}
