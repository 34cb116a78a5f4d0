/*
 * Exposes certificate storage, CSR generation, signing, envelope encryption and decryption,
 * timestamp handling and certificate parsing through one process-wide object that forwards work to
 * a single NativeCrypto instance. Most methods follow the same path: they check their arguments
 * with CFCAUtil helpers, call the matching NativeCrypto method, and pass the returned error code
 * to CFCAUtil.checkResultCode before they use the result. Base64 text inputs are decoded with
 * CFCAUtil.checkAndParseBase64 before they reach native code. Binary outputs come back either raw
 * or as single-line Base64. getInstance must be called first, with a non-null Context, to get the
 * object.
 */
package cfca.mobile.scap;

import android.content.Context;
import android.util.Base64;

import cfca.mobile.constant.CFCAPublicConstant;
import cfca.mobile.constant.CFCAPublicConstant.CERT_SYS;
import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.HASH_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.KEY_USAGE;
import cfca.mobile.constant.CFCAPublicConstant.SIGN_FORMAT;
import cfca.mobile.constant.CFCAPublicConstant.SYMMETRIC_ALGORITHM;
import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.util.CFCAUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子证书操作类
 */
public class SCAP {
    /**
     * The one native bridge that every instance method uses, directly or through another method of
     * this class; it is assigned once in the constructor.
     */
    private final NativeCrypto crypto;
    /**
     * Lazily created singleton; it is read and written only inside getInstance, which is static
     * synchronized, so creation happens at most once even when threads race.
     */
    private static SCAP instance;

    /**
     * Private so that getInstance is the only way to obtain an object, which keeps a single
     * NativeCrypto per process.
     */
    private SCAP(NativeCrypto crypto) {
        this.crypto = crypto;
    }

    /**
     * 获取接口版本号
     *
     * @return 接口版本号
     */
    public static String getVersion() {
        return "5.2.0.1";
    }

    /**
     * 获取SCAP操作类
     *
     * @param context Android context
     * @return SCAP操作类
     */
    public synchronized static SCAP getInstance(Context context) {
        // The Context is used and checked only on the first call. Later calls return the cached
        // object and ignore the argument, even when it is null or a different Context.
        if (instance == null) {
            if (context == null)
                throw new NullPointerException("Context is null");
            instance = new SCAP(new NativeCrypto(context));
        }
        return instance;
    }

    /**
     * 获取密码应用包中已存在的ENC和SIGN证书
     *
     * @return 证书列表信息
     */
    public List<CFCACertificate> getCertificates() {
        try {
            JniResult<List<CFCACertificate>> jniResult = crypto.getAllCert();
            // Any CodeException from this check is caught below.
            CFCAUtil.checkResultCode(jniResult.getErrorCode(), "getAllCert failed: " + Long.toHexString(jniResult.getErrorCode()));
            return jniResult.getResult();
        } catch (CodeException e) {
            // Failure is swallowed here, so callers cannot tell a failed native read from a store
            // with no certificates; each failure returns a new empty list.
            return new ArrayList<>();
        }
    }

    /**
     * 根据证书序列号获取证书
     *
     * @param serialNumber 十进制字符串格式的证书序列号
     * @return 证书信息
     */
    public CFCACertificate getCertificateWithSn(String serialNumber) {
        // Fetches the full list from native code on every call, then scans it linearly. It returns
        // the first certificate whose serial matches according to CFCAUtil.SerialNumberEquals, or
        // null when nothing matches or the read failed.
        List<CFCACertificate> certificates = getCertificates();
        for (int i = 0; i < certificates.size(); ++i) {
            CFCACertificate cert = certificates.get(i);
            if (CFCAUtil.SerialNumberEquals(serialNumber, cert.getSerialNumber()))
                return cert;
        }
        return null;
    }

    /**
     * 生成CSR请求
     *
     * @param certType 证书类型，参考CERT_TYPE的内容
     * @param pinCode  随机码
     * @return 返回base64编码的CSR文件
     * @throws CodeException
     */
    public String generateCertReq(CERT_TYPE certType, String pinCode) throws CodeException {
        // Defaults the certificate mode to CERT_SYS.SINGLE_CERT.
        return generateCertReq(certType, pinCode, CERT_SYS.SINGLE_CERT);
    }

    /**
     * 生成CSR请求
     *
     * @param certType 证书类型，参考CERT_TYPE的内容
     * @param pinCode  随机码
     * @param certSys  证书模式，参考CERT_SYS的内容
     * @return 返回base64编码的CSR文件
     * @throws CodeException
     */
    public String generateCertReq(CERT_TYPE certType, String pinCode, CERT_SYS certSys) throws CodeException {
        // All checks run before any native work, in this order, so an empty pinCode is reported
        // before a null certType or certSys.
        CFCAUtil.checkNotEmpty(pinCode, "Parameter pinCode must not be empty");
        CFCAUtil.checkNotNull(certType, "Parameter certType must not be null");
        CFCAUtil.checkNotNull(certSys, "Parameter certSys must not be null");
        // The subject is always the fixed CFCAPublicConstant.SUBJECT; callers choose only the PIN,
        // key type and certificate mode, and the enums are passed as their numeric codes.
        JniResult<byte[]> jniResult = crypto.createP10Request(CFCAPublicConstant.SUBJECT,
                pinCode, certType.code(), certSys.code());
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "createP10Request failed: " + Long.toHexString(jniResult.getErrorCode()));
        // NO_WRAP gives one line with no line breaks, which suits embedding in requests.
        return Base64.encodeToString(jniResult.getResult(), Base64.NO_WRAP);
    }

    /**
     * 导入证书
     *
     * @param strCert 需要导入的用户签名证书或加密证书
     * @throws CodeException
     */
    public void importCertificate(String strCert) throws CodeException {
        CFCAUtil.checkNotEmpty(strCert, "Parameter strCert must not be empty");
        // The text is decoded to DER before the native call, so malformed Base64 is rejected here
        // without touching the store.
        byte[] derCode = CFCAUtil.checkAndParseBase64(strCert);
        // errorCode is an int. Long.toHexString sign-extends it, so a code of -1 prints as
        // ffffffffffffffff, while methods that use Integer.toHexString print ffffffff for the same
        // value.
        int errorCode = crypto.importCert(derCode);
        CFCAUtil.checkResultCode(errorCode, "importCert failed: " + Long.toHexString(errorCode));
    }

    /**
     * 导入双证书
     *
     * @param strSignCert    需要导入的用户签名证书
     * @param strEncryptCert 需要导入的用户加密证书
     * @param strPri         需要导入的用户证书的加密的私钥
     * @throws CodeException
     */
    public void importDoubleCertificate(String strSignCert, String strEncryptCert, String strPri) throws CodeException {
        CFCAUtil.checkNotEmpty(strSignCert, "Parameter strSignCert must not be empty");
        CFCAUtil.checkNotEmpty(strEncryptCert, "Parameter strEncryptCert must not be empty");
        CFCAUtil.checkNotEmpty(strPri, "Parameter strPri must not be empty");
        // Commas are stripped from both certificate strings before decoding, for example "MII,AB"
        // becomes "MIIAB". The private key string is not stripped.
        strSignCert = strSignCert.replace(",", "");
        strEncryptCert = strEncryptCert.replace(",", "");
        byte[] signDer = CFCAUtil.checkAndParseBase64(strSignCert);
        byte[] encryptDer = CFCAUtil.checkAndParseBase64(strEncryptCert);
        // Both certificates go to native code as DER bytes, but strPri is passed on as the
        // original string without Base64 decoding.
        int errorCode = crypto.importDoubleCert(signDer, encryptDer, strPri);
        CFCAUtil.checkResultCode(errorCode, "importDoubleCert failed: " + Long.toHexString(errorCode));
    }

    /**
     * 删除指定证书
     *
     * @param cert 需要删除的证书
     * @throws CodeException
     */
    public void deleteCertificate(CFCACertificate cert) throws CodeException {
        CFCAUtil.checkNotNull(cert, "Parameter cert must not be null");
        // Only the serial number is used to identify what to delete; the other fields of cert play
        // no part.
        int errorCode = crypto.deleteCert(cert.getSerialNumber());
        CFCAUtil.checkResultCode(errorCode, "deleteCertificate failed: " + Long.toHexString(errorCode));
    }

    /**
     * 删除安全介质里全部的证书
     *
     * @throws CodeException
     */
    public void deleteAllCertificate() throws CodeException {
        // Takes no arguments and clears the whole store in one native call.
        int errorCode = crypto.deleteAllCert();
        CFCAUtil.checkResultCode(errorCode, "deleteAllCertificate failed: " + Integer.toHexString(errorCode));
    }

    /**
     * 修改密码
     *
     * @param oldPinCode 证书原密码
     * @param newPinCode 证书新密码
     * @param cert       证书信息
     * @throws CodeException
     */
    public void changePin(String oldPinCode, String newPinCode, CFCACertificate cert) throws CodeException {
        CFCAUtil.checkNotNull(cert, "Parameter cert must not be null");
        CFCAUtil.checkNotEmpty(oldPinCode, "Parameter oldPinCode must not be empty");
        CFCAUtil.checkNotEmpty(newPinCode, "Parameter newPinCode must not be empty");
        // The certificate is identified by serial number, and both PINs are passed to native code
        // unchanged.
        int errorCode = crypto.changePwd(cert.getSerialNumber(), oldPinCode, newPinCode);
        CFCAUtil.checkResultCode(errorCode, "changePin failed: " + Long.toHexString(errorCode));
    }

    /**
     * 使用私钥对消息进行签名
     *
     * @param pinCode  随机码
     * @param srcData  需要签名的消息原文
     * @param hashType 哈希类型，参考HASH_TYPE的内容
     * @param signType 签名类型参考SIGN_FORMAT的内容
     * @param cert     签名证书
     * @return 返回base64编码的签名串
     * @throws CodeException
     */
    public String signMessage(String pinCode, byte[] srcData,
                              HASH_TYPE hashType, SIGN_FORMAT signType,
                              CFCACertificate cert) throws CodeException {
        CFCAUtil.checkNotEmpty(pinCode, "Parameter pinCode must not be empty");
        CFCAUtil.checkNotNull(srcData, "Parameter srcData must not be null");
        CFCAUtil.checkNotNull(hashType, "Parameter hashType must not be null");
        CFCAUtil.checkNotNull(signType, "Parameter signType must not be null");
        CFCAUtil.checkNotNull(cert, "Parameter cert must not be null");
        // Only certificates whose key usage is USAGE_SIGN or USAGE_SIGN_AND_ENCRYPT may sign;
        // other usages are rejected before the PIN reaches native code.
        CFCAUtil.checkArgument(cert.getKeyUsage() == KEY_USAGE.USAGE_SIGN_AND_ENCRYPT || cert.getKeyUsage() == KEY_USAGE.USAGE_SIGN
                , "Certificate key usage can not support sign");
        // The raw message is passed in, and the digest is computed on the native side with the
        // given hash type.
        JniResult<byte[]> jniResult = crypto.signMsg(cert.getSerialNumber(), srcData, hashType.code(),
                signType.code(), pinCode);
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "signMessage failed: " + Integer.toHexString(jniResult.getErrorCode()));
        return Base64.encodeToString(jniResult.getResult(), Base64.NO_WRAP);
    }

    /**
     * 使用私钥对原文的杂凑值进行签名
     *
     * @param pinCode  随机码
     * @param hashData 需要签名的杂凑值
     * @param hashType 哈希类型，参考HASH_TYPE的内容
     * @param signType 签名类型，参考SIGN_FORMAT的内容
     * @param cert     签名证书
     * @return 返回base64编码的签名串
     * @throws CodeException
     */
    public String signHashData(String pinCode, byte[] hashData,
                               HASH_TYPE hashType, SIGN_FORMAT signType,
                               CFCACertificate cert) throws CodeException {
        CFCAUtil.checkNotEmpty(pinCode, "Parameter pinCode must not be empty");
        CFCAUtil.checkNotNull(hashData, "Parameter srcData must not be null");
        CFCAUtil.checkNotNull(hashType, "Parameter hashType must not be null");
        CFCAUtil.checkNotNull(signType, "Parameter signType must not be null");
        CFCAUtil.checkNotNull(cert, "Parameter cert must not be null");
        // Only a digest is supplied, so there is no original text to embed; the attached PKCS7
        // format is refused before the native call.
        CFCAUtil.checkArgument(signType != SIGN_FORMAT.SIGN_PKCS7_A, "signHashData doesn't support PKCS7_ATTACH");
        CFCAUtil.checkArgument(cert.getKeyUsage() == KEY_USAGE.USAGE_SIGN_AND_ENCRYPT || cert.getKeyUsage() == KEY_USAGE.USAGE_SIGN
                , "Certificate key usage can not support sign");
        JniResult<byte[]> jniResult = crypto.signHashData(cert.getSerialNumber(), hashData, hashType.code(),
                signType.code(), pinCode);
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "signHashData failed: " + Integer.toHexString(jniResult.getErrorCode()));
        return Base64.encodeToString(jniResult.getResult(), Base64.NO_WRAP);
    }

    /**
     * 信封加密
     *
     * @param plaintext   待加密数据
     * @param certificate 用于加密的证书
     * @param alg         加密算法
     * @return base64编码加密后数据
     */
    public String envelopeEncryptMessage(byte[] plaintext, CFCACertificate certificate, SYMMETRIC_ALGORITHM alg) throws CodeException {
        CFCAUtil.checkNotNull(plaintext, "Parameter plaintext must not be null");
        CFCAUtil.checkNotNull(certificate, "Parameter certificate must not be null");
        CFCAUtil.checkNotNull(alg, "Parameter alg must not be null");
        // The certificate type and the symmetric algorithm must pair up. SM2 needs ALG_SM4, and
        // any other type must not use ALG_SM4. Both mismatches throw SCAP_PARAMETER_ERROR directly
        // rather than through checkArgument.
        if (certificate.getCertType() == CERT_TYPE.CERT_SM2 && alg != SYMMETRIC_ALGORITHM.ALG_SM4) {
            throw new CodeException(CFCAPublicConstant.SCAP_PARAMETER_ERROR, "SM2 certificate should use SM4 algorithem");
        }
        if (certificate.getCertType() != CERT_TYPE.CERT_SM2 && (alg == SYMMETRIC_ALGORITHM.ALG_SM4)) {
            throw new CodeException(CFCAPublicConstant.SCAP_PARAMETER_ERROR, "RSA certificate should use DES3_CBC or RC4 algorithem");
        }
        // Encryption uses the certificate's DER encoding, that is its public key, rather than a
        // stored key looked up by serial, so no PIN is needed.
        JniResult<byte[]> jniResult = crypto.envelopeEncryption(certificate.getDercode(), alg.code(), plaintext);
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "envelopeEncryptMessage failed: " + Long.toHexString(jniResult.getErrorCode()));
        return Base64.encodeToString(jniResult.getResult(), Base64.NO_WRAP);
    }

    /**
     * 信封解密
     *
     * @param pin         证书PIN码
     * @param ciphertext  base64编码的加密数据
     * @param certificate 用于解密的证书
     * @return 解密后原文
     */
    public byte[] envelopeDecryptMessage(String pin, String ciphertext, CFCACertificate certificate) throws CodeException {
        CFCAUtil.checkNotEmpty(pin, "Parameter pin must not be null");
        CFCAUtil.checkNotNull(certificate, "Parameter certificate must not be null");
        CFCAUtil.checkNotEmpty(ciphertext, "Parameter ciphertext must not be empty");
        // Decryption is keyed by serial number and PIN. The ciphertext is Base64-decoded inline
        // first, and the plaintext is returned as raw bytes, not encoded.
        JniResult<byte[]> jniResult = crypto.envelopeDecryption(certificate.getSerialNumber(), CFCAUtil.checkAndParseBase64(ciphertext), pin);
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "envelopeDecryptMessage failed: " + Long.toHexString(jniResult.getErrorCode()));
        return jniResult.getResult();
    }

    /**
     * 生成标准时间戳请求
     *
     * @param hash 摘要算法
     * @param data 需要加时间戳的数据
     * @return base64编码的时间戳请求数据
     */
    public String generateTimestampReq(HASH_TYPE hash, byte[] data) throws CodeException {
        CFCAUtil.checkNotNull(hash, "Parameter hash must not be null");
        CFCAUtil.checkNotNull(data, "Parameter data must not be null");
        // Only HASH_SHA1, HASH_SHA256, HASH_SHA384 and HASH_SHA512 are accepted; every other
        // HASH_TYPE value fails here.
        CFCAUtil.checkArgument(hash == HASH_TYPE.HASH_SHA1 || hash == HASH_TYPE.HASH_SHA256 || hash == HASH_TYPE.HASH_SHA384 || hash == HASH_TYPE.HASH_SHA512, "Hash type must be sha1 or sha256");
        JniResult<byte[]> jniResult = crypto.generateTimestampReq(hash.code(), data);
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "generateTimestampReq failed: " + Long.toHexString(jniResult.getErrorCode()));
        return Base64.encodeToString(jniResult.getResult(), Base64.NO_WRAP);
    }

    /**
     * 更新pkcs7包含的时间戳
     *
     * @param pkcs7Signature 原PKCS7签名数据
     * @param timestampResp  新时间戳
     * @return base64编码新的pkcs7数据
     */
    public String updateTimestampInPKCS7Signature(byte[] pkcs7Signature, byte[] timestampResp) throws CodeException {
        CFCAUtil.checkNotNull(pkcs7Signature, "Parameter pkcs7Signature must not be null");
        CFCAUtil.checkNotNull(timestampResp, "Parameter timestampResp must not be null");
        // The native method takes the timestamp response first and the signature second, the
        // reverse of this method's parameters; keep that order when editing.
        JniResult<byte[]> jniResult = crypto.updateTimestamp(timestampResp, pkcs7Signature);
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "updateTimestampInPKCS7Signature failed: " + Long.toHexString(jniResult.getErrorCode()));
        return Base64.encodeToString(jniResult.getResult(), Base64.NO_WRAP);
    }

    /**
     * 编码带时间戳的PKCS7格式的签名
     *
     * @param pkcs1Signature PKCS1 格式的签名数据
     * @param certificate    签名数字证书
     * @param timestampResp  时间戳签发数据
     * @param src            原文
     * @param withSrc        是否包含数据原文
     * @param hash           摘要算法类型
     * @return 返回base64编码的PKCS7格式签名值
     * @throws CodeException
     */
    public String encodePKCS7SignatureWithTimestamp(byte[] pkcs1Signature, byte[] certificate, byte[] timestampResp,
                                                    byte[] src, boolean withSrc, HASH_TYPE hash) throws CodeException {
        CFCAUtil.checkNotNull(pkcs1Signature, "Parameter pkcs1Signature must not be null");
        CFCAUtil.checkNotNull(certificate, "Parameter certificate must not be null");
        CFCAUtil.checkNotNull(timestampResp, "Parameter data must not be null");
        CFCAUtil.checkNotNull(hash, "Parameter hash must not be null");
        // withSrc set to true requires src. When withSrc is false, src may be null.
        CFCAUtil.checkArgument(!withSrc || src != null, "Parameter src must not be null while withSrc is true");
        // An empty pkcs1Signature is rejected, but certificate and timestampResp are only
        // null-checked, so empty arrays still reach native code.
        CFCAUtil.checkArgument(pkcs1Signature.length != 0, "Parameter pkcs1Signature must not be empty");
        // The native flag means the opposite of withSrc: withSrc = false passes true, which asks
        // for a signature without the original text.
        JniResult<byte[]> jniResult = crypto.encodeP7WithTimestamp(certificate, pkcs1Signature, src, timestampResp, !withSrc, hash.code());
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "encodePKCS7SignatureWithTimestamp failed: " + Long.toHexString(jniResult.getErrorCode()));
        return Base64.encodeToString(jniResult.getResult(), Base64.NO_WRAP);
    }

    /**
     * 解析证书（DER格式）
     *
     * @param certificate DER编码的证书
     * @return 证书信息
     * @throws CodeException
     */
    public CFCACertificate parseCertificateDercode(byte[] certificate) throws CodeException {
        CFCAUtil.checkNotNull(certificate, "Parameter certificate must not be null");
        // The certificate does not need to be in the store; the DER bytes are parsed directly.
        JniResult<CFCACertificate> jniResult = crypto.parseCertificate(certificate);
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "parseCertificate failed: " + Long.toHexString(jniResult.getErrorCode()));
        return jniResult.getResult();
    }

    /**
     * 解析证书（BASE64 格式）
     *
     * @param certificateBase64 base64编码的证书
     * @return 证书信息
     * @throws CodeException
     */
    public CFCACertificate parseCertificateBase64(String certificateBase64) throws CodeException {
        CFCAUtil.checkNotEmpty(certificateBase64, "Parameter certificateBase64 must not be null");
        byte[] certificate = CFCAUtil.checkAndParseBase64(certificateBase64);
        // Delegates after decoding, so a native failure is reported with the "parseCertificate
        // failed" message from parseCertificateDercode.
        return parseCertificateDercode(certificate);
    }

    /**
     * sm2密钥协商计算会话密钥
     *
     * @param cert   证书
     * @param keylen 密钥长度
     * @return 会话密钥
     */
    public byte[] sm2dh(CFCACertificate cert, String pinCode, byte[] ra, byte[] Pb, byte[] Rb, int keylen) throws CodeException {
        CFCAUtil.checkNotNull(cert, "Parameter cert must not be null");
        CFCAUtil.checkNotEmpty(pinCode, "Parameter pinCode must not be empty");
        CFCAUtil.checkNotNull(ra, "Parameter ra must not be null");
        CFCAUtil.checkNotNull(Pb, "Parameter Pb must not be null");
        CFCAUtil.checkNotNull(Rb, "Parameter Rb must not be null");
        // Only SM2 certificates whose usage is not sign-only may compute the key, so
        // USAGE_SIGN_AND_ENCRYPT and encryption usages pass.
        CFCAUtil.checkArgument(cert.getCertType() == CERT_TYPE.CERT_SM2, "Certificate key type must be SM2");
        CFCAUtil.checkArgument(cert.getKeyUsage() != KEY_USAGE.USAGE_SIGN, "Certificate key usage can not support encrypt");
        // keylen and the lengths of ra, Pb and Rb are not checked here, so zero, negative or odd
        // sizes go straight to native code.
        JniResult<byte[]> jniResult = crypto.sm2dh(cert.getSerialNumber(), pinCode, ra, Pb, Rb, keylen);
        CFCAUtil.checkResultCode(jniResult.getErrorCode(), "sm2dh failed: " + Integer.toHexString(jniResult.getErrorCode()));
        // The session key is returned as raw bytes, unlike the signing methods, which return
        // Base64.
        return jniResult.getResult();
    }
}
