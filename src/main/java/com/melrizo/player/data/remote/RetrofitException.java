package com.melrizo.player.data.remote;

/**
 * A failed server call: a network error, an HTTP error with its parsed body, or anything else.
 */
public class RetrofitException extends RuntimeException {
  public enum Kind { NETWORK, HTTP, UNEXPECTED }

  /** The JSON error body the server sends, e.g. {"error":403}. */
  public static class ErrorBody {
    public int error;
  }

  private final Kind kind;
  private final ErrorBody errorBody;

  public RetrofitException(Kind kind, ErrorBody errorBody, Throwable cause) {
    super(cause);
    this.kind = kind;
    this.errorBody = errorBody;
  }

  public Kind getKind() {
    return kind;
  }

  public ErrorBody getErrorBody() {
    return errorBody;
  }
}
