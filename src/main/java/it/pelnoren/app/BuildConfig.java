package it.pelnoren.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean OIT_DEVELOPMENT = false;
  public static final String APPLICATION_ID = "it.pelnoren.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1040500;
  public static final String VERSION_NAME = "1.5.0";
  public static final String OIT_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA/JDiGm5xp2cMfISFrbrE/MBplCCiTHvE40qLv3REr9nuh/Bp6yH45KEPgXP0aCJ0Te/kyyRx3dAda/xl/2wt/EZeL5pFNL/2ewUUsJcJLJnTOVjTaXRR/lF8qQb8A55o7oPzRYpM5BB6TwzPa5ZWzT6uazIKvjRYSGAXqurdSOZaX5PV0Fqv1Bb6ymGoi5TwQRDjzD/Pt6RSN5+OvkfNTODqVQyhAN35AQ7BCXpqfsk3TAiztH2NFXMZMe9DFj9ddCYTA+wL2BNjHnmsV+yR2tV/C25zv253jpZhi/VRyqH0SGkeOc09gS5SVyIP8YTT+yneHgycPzASAos2omSQqBwGDR5ePzJOU3h8qdmNyFbnVVGGSSDaHBtqyOVsaDY2Rons2Ump6GdpSzKU8+lNFzK1U0MF/BcuDR8FMR+jzFzTji8XmTMou8K+jgdIQduC8b+ezKSh71+v2Kqr8SqDaG0Y4QAZ44E1TofiDzIhJweEK7MVsY2XT0FvQu9NCEXlAgMBAAE=";
  public static final String OIT_SERVER_URL = "https://backend.example";
}
