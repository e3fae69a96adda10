/*
 * Makes a real SunRsaSign pair of the spec's size, or 2048 when unset. It signs a CN=alias
 * certificate valid over the spec's dates, then stores it in CERTS and the private key in KEYS
 * under the alias.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Android Keystore stand-in, RSA part: KeyPairGenerator "RSA" of the "AndroidKeyStore" provider.
 * Like the device, it keeps the private key under the spec's alias together with a self-signed
 * certificate of the public key (what KeyStore.getCertificate returns for it).
 */
public final class AndroidKeyStoreRsa extends KeyPairGeneratorSpi {
    static final Map<String, X509Certificate> CERTS = new ConcurrentHashMap<>();
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
        spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
        throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=" + spec.getKeystoreAlias());
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(System.nanoTime()));
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setStartDate(new Time(spec.getCertificateNotBefore()));
            tbs.setEndDate(new Time(spec.getCertificateNotAfter()));
            tbs.setSignature(algorithm);
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            TBSCertificate body = tbs.generateTBSCertificate();
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(pair.getPrivate());
            signer.update(body.getEncoded());
            ASN1EncodableVector certificate = new ASN1EncodableVector();
            certificate.add(body);
            certificate.add(algorithm);
            certificate.add(new DERBitString(signer.sign()));
            CERTS.put(spec.getKeystoreAlias(), (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded())));
            AndroidKeyStoreProvider.KEYS.put(spec.getKeystoreAlias(), pair.getPrivate());
            return pair;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
