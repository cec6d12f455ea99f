package br.ind.dma.newtecnoscopio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.ind.dma.newtecnoscopio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40104000;
  public static final String VERSION_NAME = "4.01.04";
}
