/*
 * Gives Java access to a native PKCS#7 library through JNI. getInstance builds an instance whose
 * constructor loads the native library, either from a given path or from a copy of a bundled
 * resource written next to the jar. The native methods then sign and envelope data, unpack it, and
 * validate certificates.
 */
package com.meltavan;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;

public class PKCS7{
    private static volatile PKCS7 pkcs7 = null;

    /**
     * 解密后的明文数据
     */
    public byte[] data;
    public String serial;
    public String subject;
    public String sigCert;

    /**
     * Picks the library file by OS and architecture. Any Windows architecture not starting with
     * "x86" gets the 64-bit file. On an OS other than Windows or Linux nothing is loaded, so
     * native calls throw UnsatisfiedLinkError.
     */
    private PKCS7() throws Exception {
        // 加载动态库
        String os_name = System.getProperty("os.name");
        String os_arch = System.getProperty("os.arch");
        String libname = "";
        if (os_name.startsWith("Windows")) {
            if (os_arch.startsWith("x86")) {
                libname = "SOFJni_x86_20180420.dll";
            } else {
                libname = "SOFJni_x64_20180420.dll";
            }
            loadLib(libname, 1);
        } else if (os_name.startsWith("Linux")) {
            libname = "SOFJni_x64_20180420.so";
            loadLib(libname, 2);
        }
    }

    private PKCS7(String dyPath) throws Exception {
        // 加载动态库
        System.load(dyPath);
    }

    /**
     * 加载库：必要时从类路径中释放到jar所在目录后加载
     */
    private static synchronized void loadLib(String libName, int os) throws Exception {
        // 利用工程路径
        String path = PKCS7.class.getProtectionDomain().getCodeSource()
                .getLocation().getPath();
        // Windows路径形如/D:/xx，需去掉开头的/
        if (os == 1) {
            // A Windows code-source path looks like /D:/dir/app.jar; dropping the first character
            // gives D:/dir/app.jar.
            path = path.substring(1, path.length());
        }
        path = path.substring(0, path.lastIndexOf("/")); // 去掉文件名
        // Encoding "+" as %2B first stops URLDecoder from turning a literal plus in the directory
        // name into a space.
        path = URLDecoder.decode(path.replace("+", "%2B"), "utf-8");

        InputStream in = null;
        BufferedInputStream reader = null;
        FileOutputStream writer = null;
        File extractedLibFile = new File(path + File.separator + libName);
        // An existing file is reused as is, so a copy already on disk is never replaced by the
        // bundled resource.
        if (!extractedLibFile.exists()) {
            try {
                // 通过类取资源
                in = PKCS7.class.getResourceAsStream("/" + libName);
                // 找不到时按相对于类的路径再取一次
                if (in == null) {
                    in = PKCS7.class.getResourceAsStream(libName);
                }
                // Reached only when neither the absolute nor the class-relative resource lookup
                // found the library.
                if (in == null)
                    throw new FileNotFoundException(libName);
                reader = new BufferedInputStream(in);
                writer = new FileOutputStream(extractedLibFile);

                byte[] buffer = new byte[1024];
                int len;
                while ((len = reader.read(buffer)) > 0) {
                    writer.write(buffer, 0, len);
                }
            } finally {
                if (in != null)
                    in.close();
                if (writer != null)
                    writer.close();
            }
        }
        System.load(extractedLibFile.toString());
    }

    public static PKCS7 getInstance(String dyPath) throws Exception {
        // A null or empty path falls back to loading the bundled library.
        if (dyPath != null && ! "".equals(dyPath)) {
            return new PKCS7(dyPath);
        }
        return new PKCS7();
    }

    public native int validateCert(String p7bData);

    public native int getLastError();

    public native byte[] signedAndEnvelopedMulti(String trust, String cert,
                                                 byte[] pfx, String pass, byte[] plainText);

    public native PKCS7 unpackMulti(String trust, byte[] pfx,
                                    String pass, byte[] envSignData);

    public native int validateCertMulti(String trust, String cert);
}
