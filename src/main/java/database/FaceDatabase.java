package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 人脸图片记录库：每张保存的人脸图片一行（以文件名为键）
 */
public final class FaceDatabase extends SQLiteOpenHelper {
    private static volatile FaceDatabase instance;
    private final FaceDao faceDao = new FaceDao(this);

    private FaceDatabase(Context context) {
        super(context, "face_images.db", null, 1);
    }

    public static FaceDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (FaceDatabase.class) {
                if (instance == null) instance = new FaceDatabase(context.getApplicationContext());
            }
        }
        return instance;
    }

    public FaceDao faceDao() {
        return faceDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS face_image (name TEXT PRIMARY KEY, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
