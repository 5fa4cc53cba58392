package de.cm.osm2po.service.security;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Utility methods for encryption, decryption, digital signing, and certificate
 * handling.
 */
public class SecurityHelpers {
	/**
	 * Install an SSL socket factory with the default certificate validation
	 * for all HTTPS calls and enable following redirects.
	 */
	static {
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpURLConnection.setFollowRedirects(true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private SecurityHelpers() {
	}

	/**
	 * Create a new SSLContext with the given PKCS12-KeyStore and the given
	 * passphrase.
	 */
	public static SSLContext createSSLContextTLS(URL p12KsUrl, String ksPass) throws Exception {
		KeyStore keystore = loadKeyStorePKCS12(p12KsUrl, ksPass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keystore, ksPass.toCharArray());

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		return sslContext;
	}

	/**
	 * Create an MD5 Digest for the given byte array
	 */
	public static byte[] createDigestMD5(byte[] bytes) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return md.digest(bytes);
	}

	/**
	 * Create a key pair including a private and a public key according to
	 * algorithm RSA.
	 */
	public static KeyPair createKeyPairRSA() throws Exception {
		KeyPair pair;
		SecureRandom ran = new SecureRandom();
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(1024, ran);
		pair = keyGen.generateKeyPair();
		return pair;
	}

	/**
	 * Create a digital signature for the given bytes with the given private
	 * key. In fact, sign the MD5 digest of the given bytes.
	 */
	public static byte[] createSignatureMD5RSA(byte[] bytes, PrivateKey privateKey) throws Exception {
		Signature sig = Signature.getInstance("MD5withRSA");
		sig.initSign(privateKey);
		sig.update(bytes);
		return sig.sign();
	}

	/**
	 * Verify the digital signature for the given bytes with the given signature
	 * and the given public key. In fact, verify the MD5 digest of the given
	 * bytes.
	 */
	public static boolean verifySignatureMD5RSA(byte[] bytes, byte[] signature, PublicKey publicKey) throws Exception {
		Signature sig = Signature.getInstance("MD5withRSA");
		sig.initVerify(publicKey);
		sig.update(bytes);
		return sig.verify(signature);
	}

	public static byte[] encryptDESede(SecretKey key, byte[] bytes) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(bytes);
	}

	public static byte[] decryptDESede(SecretKey key, byte[] bytes) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(bytes);
	}

	public static byte[] cryptRSA(byte[] bytes, Key key) throws Exception {
		BigInteger source = new BigInteger(bytes);
		BigInteger exponent = null;
		BigInteger modulus = null;
		BigInteger crypted = null;

		if (key instanceof PublicKey) {
			RSAPublicKey pubKey = (RSAPublicKey) key;
			exponent = pubKey.getPublicExponent();
			modulus = pubKey.getModulus();
		} else {
			RSAPrivateKey privKey = (RSAPrivateKey) key;
			exponent = privKey.getPrivateExponent();
			modulus = privKey.getModulus();
		}
		crypted = source.modPow(exponent, modulus);

		return crypted.toByteArray();
	}

	public static SecretKey createSecretKeyDESede() throws Exception {
		return KeyGenerator.getInstance("DESede").generateKey();
	}

	public static byte[] secretKey2BytesDESede(SecretKey key) throws Exception {
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
		DESedeKeySpec keyspec = (DESedeKeySpec) keyfactory.getKeySpec(key, DESedeKeySpec.class);
		return keyspec.getKey();
	}

	public static SecretKey bytes2SecretKeyDESede(byte[] bytes) throws Exception {
		DESedeKeySpec keyspec = new DESedeKeySpec(bytes);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
		return keyfactory.generateSecret(keyspec);
	}

	public static Certificate loadCertX509(URL url) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		InputStream is = url.openStream();
		Certificate cert = cf.generateCertificate(is);
		is.close();
		return cert;
	}

	private static KeyStore loadKeyStore(final String ksSpec, URL url, String ksPass) throws Exception {
		InputStream is = url.openStream();
		KeyStore ks = KeyStore.getInstance(ksSpec);
		ks.load(is, ksPass.toCharArray());
		is.close();
		return ks;
	}

	public static KeyStore loadKeyStorePKCS12(URL url, String ksPass) throws Exception {
		return loadKeyStore("PKCS12", url, ksPass);
	}

	public static KeyStore loadKeyStoreJKS(URL url, String ksPass) throws Exception {
		return loadKeyStore("JKS", url, ksPass);
	}

	public static Certificate getKeystoreCert(KeyStore ks, String alias) throws Exception {
		Certificate cert = ks.getCertificate(alias);
		return cert;
	}

	public static PrivateKey getKeystoreKey(KeyStore ks, String alias, String keyPass) throws Exception {
		Key key = ks.getKey(alias, keyPass.toCharArray());
		return (PrivateKey) key;
	}
}
