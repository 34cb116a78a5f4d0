/*
 * Replaces each method of the shadowed NativeCrypto class with Java work done through BouncyCastle
 * and the JCA, under Robolectric. Every shadowed method runs its work through call or status,
 * which return a Fail's code, the method's own error code on any other exception, or 0 with the
 * result. init must run first, because it sets the store directory that every file read and write
 * uses. createP10Request keeps the new private key, sealed under the PIN, in a pending file.
 * importCert and importDoubleCert then move that key into entries named by serial. After that, the
 * signing, envelope-decryption and sm2dh methods open the key again with the PIN.
 */
package cfca.mobile.scap;

import static cfca.mobile.constant.CFCAPublicConstant.*;

import android.content.Context;

import cfca.mobile.constant.CFCAPublicConstant.CERT_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.HASH_TYPE;
import cfca.mobile.constant.CFCAPublicConstant.KEY_USAGE;
import cfca.mobile.constant.CFCAPublicConstant.SIGN_FORMAT;
import cfca.mobile.scap.util.CFCAUtil;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the maker's native libraries (cfcaMLog, smkernel_111f and SCAP), which can't be had: a Robolectric
 * shadow of NativeCrypto that does their work with BouncyCastle, as ../shared/DESIGN.md's contract says.
 * <p>
 * The store sits in {@code scap/} under the files directory: an entry is {@code <serial>.cer} (the DER) beside
 * {@code <serial>.key} (the PKCS#8 sealed under the PIN) and, for the encryption certificate of a dual pair,
 * {@code <serial>.pri} (strPri). A pending key is {@code <hex of SHA-256 of its public key>.req}.
 */
@Implements(NativeCrypto.class)
public class ShadowNativeCrypto {

    static final Provider BC = new BouncyCastleProvider();
    /**
     * Hash names by HASH_TYPE code.
     */
    private static final String[] HASHES = {"SHA1", "SHA256", "SM3", "MD5_SHA1", "SHA384", "SHA512"};
    /**
     * Content ciphers by SYMMETRIC_ALGORITHM code.
     */
    private static final ASN1ObjectIdentifier[] CIPHERS = {CMSAlgorithm.DES_EDE3_CBC, PKCSObjectIdentifiers.rc4,
            CMSAlgorithm.SM4_CBC};
    private static final byte[] SM2_ID = "1234567812345678".getBytes();
    private static final DigestAlgorithmIdentifierFinder digestFinder = new DefaultDigestAlgorithmIdentifierFinder();

    private File store;

    @Implementation
    protected void init(Context context, int version) {
        store = new File(context.getFilesDir(), "scap");
    }

    @Implementation
    protected JniResult<List<CFCACertificate>> getAllCert() {
        return call(SCAP_REPOSITORY_ERROR, () -> {
            List<CFCACertificate> certs = new ArrayList<>();
            for (String name : names()) {
                if (name.endsWith(".cer")) {
                    certs.add(toCertificate(certificate(read(name))));
                }
            }
            return certs;
        });
    }

    @Implementation
    protected JniResult<byte[]> createP10Request(String subjectdn, String pwd, int certType, int certSys) {
        return call(SCAP_PKCS10_ERROR, () -> {
            KeyPair pair = keyPair(certType);
            String sigAlg = certType == CERT_TYPE.CERT_SM2.code() ? "SM3withSM2" : "SHA256withRSA";
            byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Principal(subjectdn), pair.getPublic())
                    .build(new JcaContentSignerBuilder(sigAlg).setProvider(BC).build(pair.getPrivate())).getEncoded();
            write(pendingName(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded())),
                    seal(pwd, pair.getPrivate().getEncoded()));
            return p10;
        });
    }

    @Implementation
    protected int importCert(byte[] encode) {
        return status(SCAP_REPOSITORY_ERROR, () -> importPair(certificate(encode), null, null));
    }

    @Implementation
    protected int importDoubleCert(byte[] signDer, byte[] encryptDer, String strPri) {
        return status(SCAP_REPOSITORY_ERROR, () -> {
            X509CertificateHolder sign = certificate(signDer);
            X509CertificateHolder enc = certificate(encryptDer);
            byte[] encryptedKey;
            try {
                encryptedKey = new CMSEnvelopedData(Base64.decode(strPri)).getEncoded();
            } catch (Exception e) {
                throw new Fail(SCAP_DUAL_CERTIFICATE_FORMAT_ERROR);
            }
            return importPair(sign, enc, encryptedKey);
        });
    }

    @Implementation
    protected int deleteCert(String serialNumber) {
        return status(SCAP_REPOSITORY_ERROR, () -> deleteEntry(entry(serialNumber)));
    }

    @Implementation
    protected int deleteAllCert() {
        return status(SCAP_REPOSITORY_ERROR, () -> {
            for (String name : names()) {
                if (name.endsWith(".cer")) {
                    deleteEntry(name.substring(0, name.length() - 4));
                }
            }
            return null;
        });
    }

    @Implementation
    protected int changePwd(String serialNumber, String oldPwd, String newPwd) {
        return status(SCAP_REPOSITORY_ERROR, () -> {
            String key = entry(serialNumber) + ".key";
            write(key, seal(newPwd, open(oldPwd, read(key))));
            return null;
        });
    }

    @Implementation
    protected JniResult<byte[]> signMsg(String serialNumber, byte[] msg, int hashType, int signFormat, String password) {
        return call(SCAP_SIGN_ERROR, () -> {
            PrivateKey key = privateKey(serialNumber, password);
            if (signFormat != SIGN_FORMAT.SIGN_PKCS1.code() || key instanceof RSAPrivateKey) {
                return sign(serialNumber, key, digest(hashType, msg), hashType, signFormat,
                        signFormat == SIGN_FORMAT.SIGN_PKCS7_A.code() ? msg : null);
            }
            // An SM2 PKCS#1 signature over the message itself, with Z.
            Signature signature = Signature.getInstance(signatureName(hashType, false), BC);
            signature.initSign(key);
            signature.update(msg);
            return signature.sign();
        });
    }

    @Implementation
    protected JniResult<byte[]> signHashData(String serialNumber, byte[] hashData, int hashType, int signFormat,
                                             String password) {
        return call(SCAP_SIGN_ERROR, () ->
                sign(serialNumber, privateKey(serialNumber, password), hashData, hashType, signFormat, null));
    }

    @Implementation
    protected JniResult<byte[]> envelopeEncryption(byte[] encryptCert, int symmetricType, byte[] plainText) {
        return call(SCAP_ENVELOPE_ERROR, () -> envelope(certificate(encryptCert), symmetricType, plainText));
    }

    @Implementation
    protected JniResult<byte[]> envelopeDecryption(String serialNumber, byte[] encryptedData, String pwd) {
        return call(SCAP_ENVELOPE_ERROR, () -> openEnvelope(privateKey(serialNumber, pwd), encryptedData));
    }

    @Implementation
    protected JniResult<byte[]> sm2dh(String serialNumber, String pwd, byte[] ra, byte[] Pb, byte[] Rb,
                                      int keylen) {
        return call(SCAP_KEYPAIR_ERROR, () -> {
            ECPrivateKeyParameters self = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(
                    privateKey(serialNumber, pwd));
            ECDomainParameters domain = self.getParameters();
            SM2KeyExchange exchange = new SM2KeyExchange();
            exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(true, self,
                    new ECPrivateKeyParameters(new BigInteger(1, ra), domain)), SM2_ID));
            return exchange.calculateKey(keylen * 8, new ParametersWithID(new SM2KeyExchangePublicParameters(
                    new ECPublicKeyParameters(domain.getCurve().decodePoint(Pb), domain),
                    new ECPublicKeyParameters(domain.getCurve().decodePoint(Rb), domain)), SM2_ID));
        });
    }

    @Implementation
    protected JniResult<byte[]> generateTimestampReq(int hashType, byte[] value) {
        return call(SCAP_TIMESTAMP_REQ_ERROR, () -> {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            return generator.generate(digestFinder.find(HASHES[hashType]), digest(hashType, value)).getEncoded();
        });
    }

    @Implementation
    protected JniResult<byte[]> updateTimestamp(byte[] timestamp, byte[] origin) {
        return call(SCAP_TIMESTAMP_ERROR, () -> stamp(new CMSSignedData(origin), timestamp));
    }

    @Implementation
    protected JniResult<byte[]> encodeP7WithTimestamp(byte[] cert, byte[] pkcs1Signature, byte[] rawdata,
                                                      byte[] timestampResp, boolean detach, int alg) {
        return call(SCAP_TIMESTAMP_ERROR, () -> {
            X509CertificateHolder signerCert = certificate(cert);
            boolean rsa = certType(signerCert.getSubjectPublicKeyInfo()) != CERT_TYPE.CERT_SM2.code();
            AlgorithmIdentifier signatureAlg = new DefaultSignatureAlgorithmIdentifierFinder()
                    .find(signatureName(alg, rsa));
            // The signature is given: the SignerInfo carries it with no signed attributes.
            ContentSigner given = new ContentSigner() {
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return signatureAlg;
                }

                public OutputStream getOutputStream() {
                    return OutputStream.nullOutputStream();
                }

                public byte[] getSignature() {
                    return pkcs1Signature;
                }
            };
            SignerInfoGenerator signer = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                    .setProvider(BC).build()).setDirectSignature(true).build(given, signerCert);
            return stamp(signedData(signer, signerCert, rawdata, !detach), timestampResp);
        });
    }

    @Implementation
    protected JniResult<CFCACertificate> parseCertificate(byte[] encode) {
        return call(SCAP_CERTIFICATE_ERROR, () -> toCertificate(certificate(encode)));
    }

    /**
     * A CMS EnvelopedData of data for cert: key transport RSA PKCS#1 v1.5 or SM2 encryption, content cipher by
     * SYMMETRIC_ALGORITHM code.
     */
    static byte[] envelope(X509CertificateHolder cert, int symmetricType, byte[] data) throws Exception {
        X509Certificate x509 = new JcaX509CertificateConverter().setProvider(BC).getCertificate(cert);
        boolean rsa = certType(cert.getSubjectPublicKeyInfo()) != CERT_TYPE.CERT_SM2.code();
        JceKeyTransRecipientInfoGenerator recipient = rsa ? new JceKeyTransRecipientInfoGenerator(x509)
                : new JceKeyTransRecipientInfoGenerator(x509, new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt))
                .setAlgorithmMapping(GMObjectIdentifiers.sm2encrypt, "SM2");
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(recipient.setProvider(BC));
        return generator.generate(new CMSProcessableByteArray(data),
                new JceCMSContentEncryptorBuilder(CIPHERS[symmetricType]).setProvider(BC).build()).getEncoded();
    }

    private static byte[] openEnvelope(PrivateKey key, byte[] envelope) throws CMSException {
        RecipientInformation recipient = new CMSEnvelopedData(envelope).getRecipientInfos().iterator().next();
        return recipient.getContent(new JceKeyTransEnvelopedRecipient(key)
                .setAlgorithmMapping(GMObjectIdentifiers.sm2encrypt, "SM2").setProvider(BC));
    }

    /**
     * Signs a hash: PKCS#1 (RSA over its DigestInfo, SM2 with e = hash), or a CMS SignedData whose messageDigest
     * is the hash, holding content when it isn't null.
     */
    private byte[] sign(String serialNumber, PrivateKey key, byte[] hash, int hashType, int signFormat, byte[] content)
            throws Exception {
        if (signFormat == SIGN_FORMAT.SIGN_PKCS1.code() && !(key instanceof RSAPrivateKey)) {
            SM2Signer signer = new SM2Signer(new NullDigest()) {
                @Override
                protected byte[] getZ(byte[] userID) {
                    return new byte[0];
                }
            };
            signer.init(true, ECUtil.generatePrivateKeyParameter(key));
            signer.update(hash, 0, hash.length);
            return signer.generateSignature();
        }
        if (signFormat == SIGN_FORMAT.SIGN_PKCS1.code()) {
            Signature signature = Signature.getInstance("NONEwithRSA", BC);
            signature.initSign(key);
            signature.update(hashType == HASH_TYPE.HASH_MD5_SHA1.code() ? hash : new DigestInfo(
                    digestFinder.find(HASHES[hashType]), hash).getEncoded());
            return signature.sign();
        }
        ContentSigner signer = new JcaContentSignerBuilder(signatureName(hashType, key instanceof RSAPrivateKey))
                .setProvider(BC).build(key);
        X509CertificateHolder cert = certificate(read(entry(serialNumber) + ".cer"));
        DigestCalculatorProvider given = algorithm -> new DigestCalculator() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            public OutputStream getOutputStream() {
                return OutputStream.nullOutputStream();
            }

            public byte[] getDigest() {
                return hash;
            }
        };
        return signedData(new JcaSignerInfoGeneratorBuilder(given).build(signer, cert), cert, content, content != null)
                .getEncoded();
    }

    /**
     * A CMS SignedData by one signer with its certificate, over content (which may be null when it isn't held).
     */
    private static CMSSignedData signedData(SignerInfoGenerator signer, X509CertificateHolder cert, byte[] content,
                                            boolean attach) throws CMSException {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(signer);
        generator.addCertificate(cert);
        return generator.generate(content == null ? new CMSAbsentContent() : new CMSProcessableByteArray(content), attach);
    }

    /**
     * The SignedData signed with the token of the TimeStampResp timestamp in its first signer's unsigned attributes, as
     * id-aa-signatureTimeStampToken in place of any there.
     */
    private static byte[] stamp(CMSSignedData signed, byte[] timestamp) throws Exception {
        ContentInfo token = new TimeStampResponse(timestamp).getTimeStampToken().toCMSSignedData().toASN1Structure();
        List<SignerInformation> signers = new ArrayList<>(signed.getSignerInfos().getSigners());
        SignerInformation first = signers.get(0);
        AttributeTable unsigned = first.getUnsignedAttributes() == null ? new AttributeTable(new ASN1EncodableVector())
                : first.getUnsignedAttributes().remove(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        signers.set(0, SignerInformation.replaceUnsignedAttributes(first,
                unsigned.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token)));
        return CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers)).getEncoded();
    }

    /**
     * The JCA name of a signature with that hash and an RSA or SM2 key, or SCAP_DIGEST_ERROR when the key can't
     * use the hash.
     */
    private static String signatureName(int hashType, boolean rsa) {
        String name = HASHES[hashType] + (rsa ? "withRSA" : "withSM2");
        if (BC.getService("Signature", name) == null) {
            throw new Fail(SCAP_DIGEST_ERROR);
        }
        return name;
    }

    /**
     * The hash of data by a HASH_TYPE code; HASH_MD5_SHA1 gives MD5 and SHA1 one after the other.
     */
    static byte[] digest(int hashType, byte[] data) throws GeneralSecurityException {
        if (hashType == HASH_TYPE.HASH_MD5_SHA1.code()) {
            return Arrays.concatenate(MessageDigest.getInstance("MD5").digest(data),
                    MessageDigest.getInstance("SHA1").digest(data));
        }
        return MessageDigest.getInstance(HASHES[hashType], BC).digest(data);
    }

    /**
     * A new key pair of a CERT_TYPE code: RSA 1024, RSA 2048 or SM2 on sm2p256v1.
     */
    static KeyPair keyPair(int certType) throws GeneralSecurityException {
        if (certType == CERT_TYPE.CERT_SM2.code()) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            return generator.generateKeyPair();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(certType == CERT_TYPE.CERT_RSA1024.code() ? 1024 : 2048);
        return generator.generateKeyPair();
    }

    /**
     * The CERT_TYPE code of a public key: RSA up to 1024 bits RSA1024, larger RSA2048, any other SM2.
     */
    static int certType(SubjectPublicKeyInfo key) {
        if (!key.getAlgorithm().getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)) {
            return CERT_TYPE.CERT_SM2.code();
        }
        int bits = RSAPublicKey.getInstance(key.getPublicKeyData().getBytes()).getModulus().bitLength();
        return bits <= 1024 ? CERT_TYPE.CERT_RSA1024.code() : CERT_TYPE.CERT_RSA2048.code();
    }

    static X509CertificateHolder certificate(byte[] der) {
        try {
            return new X509CertificateHolder(der);
        } catch (Exception e) {
            throw new Fail(SCAP_CERTIFICATE_ERROR);
        }
    }

    private static CFCACertificate toCertificate(X509CertificateHolder cert) throws IOException {
        SubjectPublicKeyInfo key = cert.getSubjectPublicKeyInfo();
        KeyUsage keyUsage = KeyUsage.fromExtensions(cert.getExtensions());
        int bits = keyUsage == null ? -1 : ((ASN1BitString) keyUsage.toASN1Primitive()).intValue();
        int usage = ((bits & (KeyUsage.digitalSignature | KeyUsage.nonRepudiation)) != 0 ? KEY_USAGE.USAGE_SIGN.code() : 0)
                | ((bits & (KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement)) != 0
                ? KEY_USAGE.USAGE_ENCRYPT.code() : 0);
        RDN[] cn = cert.getSubject().getRDNs(BCStyle.CN);
        return new CFCACertificateImpl.Builder()
                .serialNumber(cert.getSerialNumber().toString())
                .issuerDN(new X500Principal(cert.getIssuer().getEncoded()).toString())
                .subjectDN(new X500Principal(cert.getSubject().getEncoded()).toString())
                .notBefore(cert.getNotBefore().getTime() / 1000)
                .notAfter(cert.getNotAfter().getTime() / 1000)
                .subjectCN(cn.length == 0 ? null : IETFUtils.valueToString(cn[0].getFirst().getValue()))
                .certType(certType(key))
                .usage(usage)
                .content(cert.getEncoded())
                .publicKey(key.getPublicKeyData().getBytes())
                .build();
    }

    /**
     * The stored private key of the entry with that serial, opened with the PIN.
     */
    PrivateKey privateKey(String serialNumber, String pwd) throws Exception {
        String entry = entry(serialNumber);
        PrivateKey key = BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(open(pwd, read(entry + ".key"))));
        if (!new File(store, entry + ".pri").exists()) {
            return key;
        }
        // The encryption certificate of a dual pair: its key is in strPri, opened with the signing key.
        return BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(openEnvelope(key, read(entry + ".pri"))));
    }

    /**
     * The file name, less its ending, of the entry whose serial matches, or SCAP_CERTIFICATE_NOT_FOUND_ERROR.
     */
    String entry(String serialNumber) {
        for (String name : names()) {
            String serial = name.substring(0, name.length() - 4);
            if (name.endsWith(".cer") && CFCAUtil.SerialNumberEquals(serialNumber, serial)) {
                return serial;
            }
        }
        throw new Fail(SCAP_CERTIFICATE_NOT_FOUND_ERROR);
    }

    void putEntry(X509CertificateHolder cert, byte[] sealedKey, byte[] strPri) throws IOException {
        String serial = cert.getSerialNumber().toString();
        write(serial + ".key", sealedKey);
        if (strPri != null) {
            write(serial + ".pri", strPri);
        }
        write(serial + ".cer", cert.getEncoded());
    }

    /**
     * Stores cert with the pending key of its public key, which is used up, and the encryption certificate enc of
     * a dual pair, where there is one, with a copy of that key and strPri.
     */
    private Object importPair(X509CertificateHolder cert, X509CertificateHolder enc, byte[] strPri) throws Exception {
        String pending = pendingName(cert.getSubjectPublicKeyInfo());
        byte[] key = read(pending);
        putEntry(cert, key, null);
        if (enc != null) {
            putEntry(enc, key, strPri);
        }
        return new File(store, pending).delete();
    }

    private Object deleteEntry(String serial) {
        for (String ending : new String[]{".cer", ".key", ".pri"}) {
            new File(store, serial + ending).delete();
        }
        return null;
    }

    /**
     * The file name of the pending key for that public key.
     */
    String pendingName(SubjectPublicKeyInfo key) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getPublicKeyData().getBytes());
        return Hex.toHexString(hash) + ".req";
    }

    private String[] names() {
        String[] names = store.list();
        return names == null ? new String[0] : names;
    }

    /**
     * The content of a file of the store; a pending key that isn't there gives
     * SCAP_CERTIFICATE_NOT_MATCH_PKCS10_ERROR.
     */
    byte[] read(String name) throws IOException {
        File file = new File(store, name);
        if (name.endsWith(".req") && !file.exists()) {
            throw new Fail(SCAP_CERTIFICATE_NOT_MATCH_PKCS10_ERROR);
        }
        return Files.readAllBytes(file.toPath());
    }

    private void write(String name, byte[] data) throws IOException {
        store.mkdirs();
        Files.write(new File(store, name).toPath(), data);
    }

    /**
     * Seals data under the PIN: salt (16) and nonce (12), then AES-256-GCM under a PBKDF2 key.
     */
    static byte[] seal(String pwd, byte[] data) throws GeneralSecurityException {
        byte[] head = new byte[28];
        new SecureRandom().nextBytes(head);
        return Arrays.concatenate(head, cipher(Cipher.ENCRYPT_MODE, pwd, head).doFinal(data));
    }

    /**
     * Opens what seal made; a wrong PIN gives SCAP_PASSWORD_ERROR.
     */
    static byte[] open(String pwd, byte[] sealed) {
        try {
            return cipher(Cipher.DECRYPT_MODE, pwd, sealed).doFinal(sealed, 28, sealed.length - 28);
        } catch (GeneralSecurityException e) {
            throw new Fail(SCAP_PASSWORD_ERROR);
        }
    }

    private static Cipher cipher(int mode, String pwd, byte[] head) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), Arrays.copyOf(head, 16), 4096, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, head, 16, 12));
        return cipher;
    }

    /**
     * An error code raised from inside an operation.
     */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    interface Op<T> {
        T run() throws Exception;
    }

    /**
     * Runs an operation: its result with code 0, the code it raised, or the operation's own code on any other
     * failure.
     */
    static <T> JniResult<T> call(int code, Op<T> op) {
        try {
            return new JniResult<>(0, op.run());
        } catch (Fail e) {
            return new JniResult<>(e.code, null);
        } catch (Exception e) {
            return new JniResult<>(code, null);
        }
    }

    static int status(int code, Op<?> op) {
        return call(code, op).getErrorCode();
    }
}
