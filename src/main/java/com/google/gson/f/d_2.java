package com.google.gson.f;

import java.io.IOException;

/**
 * An IOException that carries only a message, with no cause.
 */
public final class d_2 extends IOException {
  public d_2(String message) {
    super(message);
  }
}
