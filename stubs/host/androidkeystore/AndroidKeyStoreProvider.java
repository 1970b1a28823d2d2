/*
 * Stand-in for the device's Android keystore (a system service backed by secure hardware, which
 * Robolectric lacks): a JCA provider named "AndroidKeyStore" with its keystore and its AES key
 * generator. A key generated with a KeyGenParameterSpec is stored under the spec's alias, as on a
 * device; keys are kept in memory for the process. JsHost installs it as the program starts.
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
  private static final String NAME = "AndroidKeyStore";
  private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Android keystore stand-in");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Makes this the process's "AndroidKeyStore" provider. */
  public static synchronized void install() {
    Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  /** The keystore: secret keys by alias; it holds no certificates. */
  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("Only keys, not their encodings, are imported.");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("The stand-in keeps no certificates.");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("The Android keystore is not written to a stream.");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
      if (stream != null) throw new IllegalArgumentException("The Android keystore is loaded with null.");
    }
  }

  /** AES keys made from a KeyGenParameterSpec and stored under its alias. */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec.");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec.");
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec.");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("Not initialized.");
      try {
        // The key is an ordinary SunJCE AES key made only from the spec's size, so its
        // getEncoded() returns the key bytes, and the spec's purposes and block modes are not
        // enforced. A key generated inside the real Android keystore gives null from getEncoded()
        // and can be used only for the purposes and modes in its spec.
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        generator.init(spec.getKeySize());
        SecretKey key = generator.generateKey();
        KEYS.put(spec.getKeystoreAlias(), key);
        return key;
      } catch (java.security.GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
