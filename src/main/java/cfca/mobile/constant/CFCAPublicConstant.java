/*
 * Shared constants for the SCAP layer: a fixed mobile-certificate subject DN, a block of int error
 * codes, and six enums for hash, certificate algorithm, signature format, certificate system,
 * symmetric algorithm and key usage. Each enum constant carries a fixed int code read through
 * code(), and CFCACertificateImpl matches incoming ints against the CERT_TYPE and KEY_USAGE codes
 * to pick a constant. The class is never instantiated and only holds values.
 */
package cfca.mobile.constant;

/**
 * 维护公共常量
 */
public final class CFCAPublicConstant {

    /**
     * Private and empty, so the class cannot be instantiated and serves only as a holder for the
     * static constants and nested enums.
     */
    private CFCAPublicConstant() {
    }

    /**
     * 手机证书通用DN项
     */
    public static final String SUBJECT = "CN=CFCA@Mobile@Android@1.0,OU=Customers,O=CFCA,C=CN";

    /**
     * 内部错误 内部逻辑错误
     */
    public static final int SCAP_INNER_ERROR = -1;
    /**
     * 以下错误为SCAP相关错误
     */
    public static final int SCAP_PARAMETER_ERROR = 0x20021001;
    /**
     * Each code from here on is one more than the previous, ending at SCAP_TIMESTAMP_ERROR =
     * 0x20021015, which makes 21 SCAP codes in all; a new code should take the next value so that
     * every code stays distinct.
     */
    public static final int SCAP_BASE64_ERROR = 0x20021002;
    public static final int SCAP_HEX_ERROR = 0x20021003;
    public static final int SCAP_RANDOM_ERROR = 0x20021004;
    public static final int SCAP_DIGEST_ERROR = 0x20021005;
    public static final int SCAP_SYM_CIPHER_ERROR = 0x20021006;
    public static final int SCAP_ASYM_CIPHER_ERROR = 0x20021007;
    public static final int SCAP_SIGN_ERROR = 0x20021008;
    public static final int SCAP_ENVELOPE_ERROR = 0x20021009;
    public static final int SCAP_KEYPAIR_ERROR = 0x2002100a;
    public static final int SCAP_CERTIFICATE_ERROR = 0x2002100b;
    public static final int SCAP_PKCS10_ERROR = 0x2002100c;
    public static final int SCAP_REPOSITORY_ERROR = 0x2002100d;
    public static final int SCAP_DUAL_CERTIFICATE_FORMAT_ERROR = 0x2002100e;
    public static final int SCAP_CERTIFICATE_NOT_MATCH_PKCS10_ERROR = 0x2002100f;
    public static final int SCAP_CERTIFICATE_NOT_FOUND_ERROR = 0x20021010;
    public static final int SCAP_CERTIFICATE_KEY_USAGE_ERROR = 0x20021011;
    public static final int SCAP_PASSWORD_ERROR = 0x20021012;
    public static final int SCAP_DEVICE_ERROR = 0x20021013;
    public static final int SCAP_TIMESTAMP_REQ_ERROR = 0x20021014;
    public static final int SCAP_TIMESTAMP_ERROR = 0x20021015;

    /**
     * 哈希(摘要)算法类型
     */
    public enum HASH_TYPE {
        /**
         * 哈希算法类型 SHA1
         */
        HASH_SHA1(0x00),

        /**
         * 哈希算法类型 SHA256
         */
        HASH_SHA256(0x01),

        /**
         * 哈希算法类型 SM3
         */
        HASH_SM3(0x02),

        /**
         * 哈希算法类型 MD5/SHA1
         */
        HASH_MD5_SHA1(0x03),

        /**
         * 哈希算法类型 SHA384
         */
        HASH_SHA384(0x04),

        /**
         * 哈希算法类型 SHA512
         */
        HASH_SHA512(0x05);

        /**
         * The int value given in the constructor. For HASH_TYPE the codes run 0 to 5 in
         * declaration order, so they equal the ordinals today, but code() returns this field and
         * never the ordinal.
         */
        private final int code;

        /*HASH类型*/
        HASH_TYPE(int code) {
            this.code = code;
        }

        /**
         * Returns the fixed code rather than ordinal(). The two agree only while the declaration
         * order matches the codes.
         */
        public int code() {
            return this.code;
        }
    }

    /**
     * 证书算法类型
     */
    public enum CERT_TYPE {
        /**
         * 证书算法类型 RSA1024
         */
        CERT_RSA1024(0x00),

        /**
         * 证书算法类型 RSA2048
         */
        CERT_RSA2048(0x01),

        /**
         * 证书算法类型 SM2
         */
        CERT_SM2(0x02);

        /**
         * convertToCert in CFCACertificateImpl compares incoming ints against these codes, while
         * parcels store the ordinal. With codes 0, 1, 2 in declaration order, both mappings
         * currently point to the same constant.
         */
        private final int code;

        /*证书类型*/
        CERT_TYPE(int code) {
            this.code = code;
        }

        public int code() {
            return this.code;
        }
    }

    /**
     * 签名格式
     */
    public enum SIGN_FORMAT {
        /**
         * 生成PKCS#1签名数据
         */
        SIGN_PKCS1(0x00),

        /**
         * 生成PKCS#7签名数据，包含原文
         */
        SIGN_PKCS7_A(0x01),

        /**
         * 生成PKCS#7签名数据，不包含原文
         */
        SIGN_PKCS7_D(0x02);

        /**
         * Codes 0 to 2 choose between raw PKCS#1 and PKCS#7 output, with SIGN_PKCS7_A embedding
         * the original data and SIGN_PKCS7_D leaving it out.
         */
        private final int code;

        /*签名格式*/
        SIGN_FORMAT(int code) {
            this.code = code;
        }

        public int code() {
            return this.code;
        }
    }

    /**
     * 证书体系
     */
    public enum CERT_SYS {
        /**
         * 单证
         */
        SINGLE_CERT(0x00),

        /**
         * 双证
         */
        DUAL_CERT(0x01);

        /**
         * SINGLE_CERT is 0 and DUAL_CERT is 1. The value is a plain int flag, so any reader that
         * expects these codes breaks if they change.
         */
        private final int code;

        /*证书体系*/
        CERT_SYS(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    /**
     * 对称算法标识
     */
    public enum SYMMETRIC_ALGORITHM {
        /**
         * 对称算法标识 3DES CBC
         */
        ALG_DES3CBC(0x00),

        /**
         * 对称算法标识 ARC4
         */
        ALG_RC4(0x01),

        /**
         * 对称算法标识 SM4/SMS4
         */
        ALG_SM4(0x02);

        /**
         * The code identifying which symmetric cipher is chosen: 0 for 3DES CBC, 1 for RC4, 2 for
         * SM4.
         */
        private final int code;

        /*对称类型*/
        SYMMETRIC_ALGORITHM(int code) {
            this.code = code;
        }

        public int code() {
            return code;
        }
    }

    /**
     * 密钥用法
     */
    public enum KEY_USAGE {
        /**
         * 无用
         */
        USAGE_NONE(0x00),

        /**
         * 签名用
         */
        USAGE_SIGN(0x01),

        /**
         * 加密用
         */
        USAGE_ENCRYPT(0x02),

        /**
         * 加密签名用
         */
        USAGE_SIGN_AND_ENCRYPT(0x03);

        /**
         * convertToUsage matches against these codes, and parcels store the ordinal, so both the
         * codes and the order of the constants are fixed.
         */
        private final int code;

        /*用法*/
        KEY_USAGE(int code) {
            this.code = code;
        }

        public int code() {
            return this.code;
        }
    }
}
