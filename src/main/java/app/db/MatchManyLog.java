package app.db;

/**
 * All fields are final, but the embedding array is stored as given, so later changes by the caller
 * show through.
 */
public final class MatchManyLog {
  public final String faceID;

  public final float[] embedding;

  public final long updateTime;

  public final String tag;

  public final String group;

  public MatchManyLog(String faceID, float[] embedding, long updateTime, String tag, String group) {
    this.faceID = faceID;
    this.embedding = embedding;
    this.updateTime = updateTime;
    this.tag = tag;
    this.group = group;
  }
}
