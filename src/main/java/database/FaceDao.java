package database;

/**
 * 人脸图片记录的删除操作
 */
public final class FaceDao {
    private final FaceDatabase database;

    FaceDao(FaceDatabase database) {
        this.database = database;
    }

    public void deleteByName(String name) {
        database.getWritableDatabase().delete("face_image", "name = ?", new String[]{name});
    }

    public void deleteAll() {
        database.getWritableDatabase().delete("face_image", null, null);
    }
}
