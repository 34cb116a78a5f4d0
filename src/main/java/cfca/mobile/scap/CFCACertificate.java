package cfca.mobile.scap;

import android.os.Parcelable;

import cfca.mobile.constant.CFCAPublicConstant;

import java.util.Date;

/**
 * 保存证书解析后的一些关键信息
 */
public interface CFCACertificate extends Parcelable {
    /**
     * 证书内容的Base64编码
     *
     * @return Base64编码后的证书
     */
    String getCertEncode();

    /**
     * 获取证书序列号
     *
     * @return 证书序列号
     */
    String getSerialNumber();

    /**
     * IssuerDN
     *
     * @return 证书的IssuerDN
     */
    String getIssuerDN();

    /**
     * 证书有效期内
     *
     * @return 证书有效期开始时间
     */
    Date getNotBefore();

    /**
     * 证书有效期内
     *
     * @return 证书有效期截止时间
     */
    Date getNotAfter();

    /**
     * 证书的subjectDN
     *
     * @return 证书的subjectDN
     */
    String getSubjectDN();

    /**
     * 用于RA申请证书，生成P10请求时，传入的DN格式，使用’,’分割DN项
     *
     * @return 用于RA申请证书，生成P10请求时，使用的DN格式
     */
    String getSubjectDNForRA();

    /**
     * 证书的CN
     *
     * @return 证书的CN
     */
    String getSubjectCN();

    /**
     * der格式证书
     *
     * @return der格式证书
     */
    byte[] getDercode();

    /**
     * 获取证书公钥
     *
     * @return 证书公钥内容
     */
    byte[] getPublicKey();

    /**
     * 证书类型
     *
     * @return 证书类型
     */
    @Deprecated
    CFCAPublicConstant.CERT_TYPE getCert();

    /**
     * 证书类型
     *
     * @return 证书类型
     */
    CFCAPublicConstant.CERT_TYPE getCertType();

    /**
     * 证书用法
     *
     * @return 证书用法
     */
    CFCAPublicConstant.KEY_USAGE getKeyUsage();
}
