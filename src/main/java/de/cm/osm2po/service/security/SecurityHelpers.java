package de.cm.osm2po.service.security;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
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

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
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
		// Runs once when the class is first used and affects the whole JVM: it replaces the
		// default HTTPS socket factory and turns on redirect following for every
		// HttpURLConnection. A failure aborts class initialization.
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			// Null key and trust managers select the installed defaults.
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
		// The same passphrase opens both the keystore and its private keys.
		KeyStore keystore = loadKeyStorePKCS12(p12KsUrl, ksPass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keystore, ksPass.toCharArray());

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers mean peers are checked against the default trust store.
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
		keyGen.initialize(2048, ran);
		pair = keyGen.generateKeyPair();
		return pair;
	}

	/**
	 * Create a digital signature for the given bytes with the given private
	 * key. In fact, sign the SHA-256 digest of the given bytes.
	 */
	public static byte[] createSignatureSHA256RSA(byte[] bytes, PrivateKey privateKey) throws Exception {
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(privateKey);
		sig.update(bytes);
		return sig.sign();
	}

	/**
	 * Verify the digital signature for the given bytes with the given signature
	 * and the given public key. In fact, verify the SHA-256 digest of the given
	 * bytes.
	 */
	public static boolean verifySignatureSHA256RSA(byte[] bytes, byte[] signature, PublicKey publicKey) throws Exception {
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(publicKey);
		sig.update(bytes);
		return sig.verify(signature);
	}

	/** CBC with a random IV, which leads the returned bytes. */
	public static byte[] encryptDESede(SecretKey key, byte[] bytes) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
		byte[] crypted = cipher.doFinal(bytes);
		// The output is the 8-byte IV followed by the ciphertext. Example: 10 plain bytes pad to
		// 16, giving 24 bytes out.
		return ByteBuffer.allocate(8 + crypted.length).put(cipher.getIV()).put(crypted).array();
	}

	/** Reads the IV from the first 8 bytes, as {@link #encryptDESede} writes it. */
	public static byte[] decryptDESede(SecretKey key, byte[] bytes) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		// Input must hold at least the 8 IV bytes.
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, 8));
		return cipher.doFinal(bytes, 8, bytes.length - 8);
	}

	/** Encrypts with a public key, decrypts with the private one (OAEP padding). */
	public static byte[] cryptRSA(byte[] bytes, Key key) throws Exception {
		// With a 2048-bit key, plaintext is limited to 256 - 2*32 - 2 = 190 bytes.
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
		// Any key that is not a PublicKey selects decryption.
		cipher.init(key instanceof PublicKey ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(bytes);
	}

	public static SecretKey createSecretKeyDESede() throws Exception {
		return KeyGenerator.getInstance("DESede").generateKey();
	}

	public static byte[] secretKey2BytesDESede(SecretKey key) throws Exception {
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
		// The returned bytes feed bytes2SecretKeyDESede, which reads the first 24 bytes.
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
		// Returns null for an unknown alias. It throws ClassCastException if the entry is not a
		// private key.
		return (PrivateKey) key;
	}
}
