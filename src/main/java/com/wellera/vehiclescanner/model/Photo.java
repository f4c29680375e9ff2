/*
 * Describes one captured photo: the path of its image file on the device, the barcode it belongs
 * to, a random integer ID and a date string. writeJSON reads the file, resizes the image so its
 * shorter side is 1200 pixels, compresses it to JPEG and stores the Base64 text under the key
 * "path". The static overload does this for each photo in a list and returns one JSON array
 * string.
 */
package com.wellera.vehiclescanner.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
    private String Vehicle_Barcode;
    private String Path;
    private int Random_ID;
    private String Date_Taken;

    public String getDate_Taken() {
        return Date_Taken;
    }

    public void setDate_Taken(String date_Taken) {
        this.Date_Taken = date_Taken;
    }

    public String getVehicle_Barcode() {
        return Vehicle_Barcode;
    }

    public void setVehicle_Barcode(String vehicle_Barcode) {
        this.Vehicle_Barcode = vehicle_Barcode;
    }

    public int getRandom_ID() {
        return Random_ID;
    }

    public void setRandom_ID(int random_ID) {
        this.Random_ID = random_ID;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        this.Path = path;
    }

    @Deprecated
    public Photo(){}

    public Photo(String vehicle_barcode, String path, int random_id, String date_taken){
        this.setVehicle_Barcode(vehicle_barcode);
        this.setPath(path);
        this.setRandom_ID(random_id);
        this.setDate_Taken(date_taken);
    }

    public JSONObject writeJSON(){
        JSONObject jsonPhoto = new JSONObject();
        try {
            // The file at Path must decode to an image. Otherwise decodeFile returns null, and the
            // getWidth call then throws a NullPointerException, which the JSONException handler
            // does not catch.
            Bitmap image = BitmapFactory.decodeFile(getPath());
            double width = image.getWidth();
            double height = image.getHeight();
            double max_resolution = 1200.0;
            // the shorter side is scaled to 1200, keeping the aspect ratio
            double newHeight, newWidth;
            // Example: a 3000×4000 image has width < height, so newWidth is 1200 and newHeight is
            // 4000/3000·1200 = 1600. A 4000×3000 image becomes 1600×1200. Images whose shorter
            // side is below 1200 are scaled up the same way. A square image takes the else branch
            // and becomes 1200×1200.
            if(width < height){
                newWidth = max_resolution;
                newHeight = height / width * max_resolution;
            }
            else{
                newHeight = max_resolution;
                newWidth = width / height * max_resolution;
            }
            // The casts truncate toward zero. For example, 1000×3001 scales to 1200×3601.2, which
            // becomes 1200×3601. The true argument turns on filtering for the resize.
            Bitmap scaled = Bitmap.createScaledBitmap(image, (int) newWidth, (int) newHeight, true);
            // Frees the full-size pixels once the scaled copy has been built from them. When no
            // scaling is needed, createScaledBitmap may return the image itself, which stays alive.
            if (scaled != image) image.recycle();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 25 out of 100 keeps the payload small at the cost of detail.
            scaled.compress(Bitmap.CompressFormat.JPEG, 25, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // With Base64.DEFAULT, the encoded text is wrapped into lines, so whatever reads this
            // field must accept line breaks inside it.
            String imgString = Base64.encodeToString(byteArray, Base64.DEFAULT);
            // The key "path" holds the encoded image data, not the file path. The key spellings
            // and their mixed case are exactly what a reader of this JSON receives.
            jsonPhoto.put("path", imgString);
            jsonPhoto.put("vehicle_barcode", this.getVehicle_Barcode());
            jsonPhoto.put("Random_ID", this.getRandom_ID());
            jsonPhoto.put("Date_Taken", this.getDate_Taken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonPhoto;
    }

    /**
     * An empty list yields "[]". A photo whose file fails to decode throws out of the loop, and no
     * string is returned for the whole list.
     */
    static public String writeJSON(List<Photo> photos){
        JSONArray jsonPhotoArray = new JSONArray();
        for (Photo photo: photos) {
            jsonPhotoArray.put(photo.writeJSON());
        }
        return jsonPhotoArray.toString();
    }
}
