/*
 * Java-side binding to a native library that manages a certificate store and does PKCS#10
 * requests, signing, digital envelopes, timestamps, certificate parsing and an SM2 key exchange.
 * Native libraries are loaded when the class is first initialised. The constructor then sets up
 * MLog logging and calls the native init with the app Context, so an instance must exist before
 * the other native methods are used. Some methods return a plain int, while others return a
 * JniResult wrapping a value.
 */
package cfca.mobile.scap;

import android.content.Context;
import android.os.Build;

import com.cfca.mobile.log.MLog;

import java.io.File;
import java.util.List;

final class NativeCrypto {

    static {
        // These three libraries load in this order once, when the class is initialised. A failed
        // load throws UnsatisfiedLinkError and stops the class from initialising.
        System.loadLibrary("cfcaMLog");
        System.loadLibrary("smkernel_111f");
        System.loadLibrary("SCAP");
    }

    private static final String logFileName = File.separator + "cfcascap.log";
    /**
     * This evaluates to 102400 and is passed, along with the log path, as the second argument of
     * MLog.init.
     */
    private static final int maxLogFile = 1024 * 100;

    native void init(Context context, int version);
    native JniResult<List<CFCACertificate>> getAllCert();
    native JniResult<byte[]> createP10Request(String subjectdn, String pwd, int certType, int certSys);
    native int importCert(byte[] encode);
    native int importDoubleCert(byte[] signDer, byte[] encryptDer, String strPri);
    native int deleteCert(String serialNumber);
    native int changePwd(String serialNumber, String oldPwd, String newPwd);
    native JniResult<byte[]> signMsg(String serialNumber, byte[] msg, int hashType, int signFormat, String password);
    native JniResult<byte[]> signHashData(String serialNumber, byte[] hashData, int hashType, int signFormat, String password);
    native JniResult<byte[]> envelopeEncryption(byte[] encryptCert, int symmetricType, byte[] plainText);
    native JniResult<byte[]> envelopeDecryption(String serialNumber, byte[] encryptedData, String pwd);
    native int deleteAllCert();
    native JniResult<byte[]> generateTimestampReq(int hashType, byte[] value);
    native JniResult<byte[]> updateTimestamp(byte[] timestamp, byte[] origin);
    native JniResult<byte[]> encodeP7WithTimestamp(byte[] cert, byte[] pkcs1Signature
            , byte[] rawdata, byte[] timestampResp, boolean detach, int alg);
    native JniResult<CFCACertificate> parseCertificate(byte[] encode);
    native JniResult<byte[]> sm2dh(String serialNumber, String pwd, byte[] ra
            , byte[] Pb, byte[] Rb, int keylen);

    NativeCrypto(Context context) {
        MLog.init(context.getFilesDir().getAbsolutePath() + logFileName, maxLogFile);
        // Runs only after MLog.init, so logging is set up before native init receives the Context
        // and the device's API level from Build.VERSION.SDK_INT.
        init(context, Build.VERSION.SDK_INT);
    }
}
