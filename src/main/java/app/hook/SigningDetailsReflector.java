package app.hook;

import android.content.pm.Signature;

import java.lang.reflect.Field;

@ReflectedClass("android.content.pm.SigningDetails")
public class SigningDetailsReflector {
  public static Field pastSigningCertificatesFlagsField;
  public static Field hasPastSigningCertificatesField;
  public static Field hasSignaturesField;
  public static Field pastSigningCertificatesField;
  public static Field signaturesField;
  public static Class signingDetailsClass;

  public Object target;

  static {
    try {
      signingDetailsClass = Class.forName("android.content.pm.SigningDetails");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Object unwrap(SigningDetailsReflector x) {
    if (x == null) {
      return null;
    }
    return x.target;
  }

  public static SigningDetailsReflector wrap(Object o) {
    SigningDetailsReflector reflector = new SigningDetailsReflector();
    reflector.target = o;
    return reflector;
  }

  private Boolean hasPastSigningCertificates;
  private Boolean hasSignatures;
  private Signature[] pastSigningCertificates;
  private Signature[] signatures;
  private int[] pastSigningCertificatesFlags;

  public Boolean getHasPastSigningCertificates() {
    try {
			if (hasPastSigningCertificatesField == null) {
				hasPastSigningCertificatesField = signingDetailsClass.getDeclaredField("hasPastSigningCertificates");
				hasPastSigningCertificatesField.setAccessible(true);
			}
			Object result = hasPastSigningCertificatesField.get(target);
			return (Boolean) result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
  }

  public Boolean getHasSignatures() {
    try {
      if (hasSignaturesField == null) {
        hasSignaturesField = signingDetailsClass.getDeclaredField("hasSignatures");
        hasSignaturesField.setAccessible(true);
      }
      Object result = hasSignaturesField.get(target);
      return (Boolean) result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public Signature[] getPastSigningCertificates() {
    try {
			if (pastSigningCertificatesField == null) {
				pastSigningCertificatesField = signingDetailsClass.getDeclaredField("mPastSigningCertificates");
				pastSigningCertificatesField.setAccessible(true);
			}
			Object result = pastSigningCertificatesField.get(target);
			return (Signature[]) result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
  }

  public Signature[] getSignatures() {
    try {
      if (signaturesField == null) {
        signaturesField = signingDetailsClass.getDeclaredField("mSignatures");
        signaturesField.setAccessible(true);
      }
      Object result = signaturesField.get(target);
      return (Signature[]) result;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public int[] getPastSigningCertificatesFlags() {
    try {
			if (pastSigningCertificatesFlagsField == null) {
				pastSigningCertificatesFlagsField = signingDetailsClass.getDeclaredField("pastSigningCertificatesFlags");
				pastSigningCertificatesFlagsField.setAccessible(true);
			}
			Object result = pastSigningCertificatesFlagsField.get(target);
			return (int[]) result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
  }

  public void setHasPastSigningCertificates(Boolean x) {

    try {
      if (hasPastSigningCertificatesField == null) {
        hasPastSigningCertificatesField = signingDetailsClass.getDeclaredField("hasPastSigningCertificates");
        hasPastSigningCertificatesField.setAccessible(true);
      }
      hasPastSigningCertificatesField.set(target, ReflectUtils.unwrap(x));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setHasSignatures(Boolean x) {

    try {
      if (hasSignaturesField == null) {
        hasSignaturesField = signingDetailsClass.getDeclaredField("hasSignatures");
        hasSignaturesField.setAccessible(true);
      }
      hasSignaturesField.set(target, ReflectUtils.unwrap(x));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setPastSigningCertificates(Signature[] x) {

    try {
      if (pastSigningCertificatesField == null) {
        pastSigningCertificatesField = signingDetailsClass.getDeclaredField("mPastSigningCertificates");
        pastSigningCertificatesField.setAccessible(true);
      }
      pastSigningCertificatesField.set(target, ReflectUtils.unwrap(x));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setSignatures(Signature[] x) {

    try {
      if (signaturesField == null) {
        signaturesField = signingDetailsClass.getDeclaredField("mSignatures");
        signaturesField.setAccessible(true);
      }
      signaturesField.set(target, ReflectUtils.unwrap(x));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void setPastSigningCertificatesFlags(int[] x) {

    try {
      if (pastSigningCertificatesFlagsField == null) {
        pastSigningCertificatesFlagsField = signingDetailsClass.getDeclaredField("pastSigningCertificatesFlags");
        pastSigningCertificatesFlagsField.setAccessible(true);
      }
      pastSigningCertificatesFlagsField.set(target, ReflectUtils.unwrap(x));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    if (target != null) {
      return target.toString() + super.toString();
    }
    return super.toString();
  }

}
