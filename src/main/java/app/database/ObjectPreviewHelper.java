/*
 * Fetches preview bitmaps from three cloud services: a client cached per URI authority, Google
 * Drive and Microsoft Graph. Each method resolves the file, fetches its thumbnail bytes, decodes
 * them with BitmapFactory and closes the stream. The errors each method catches are turned into a
 * null result instead of being thrown.
 */
package app.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.ThumbnailSet;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ThumbnailSetCollectionPage;
import com.microsoft.graph.requests.ThumbnailSetCollectionRequest;

import cloud.ClientCache;
import cloud.DriveServices;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import onedrive.OneDriveClient;

import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.v2.files.GetThumbnailBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helper methods for loading previews from various cloud providers.
 */
public abstract class ObjectPreviewHelper {
    /**
     * Loads a thumbnail through the client registered for the URI's authority.
     */
    public static Bitmap loadFromProvider(Uri uri, ThumbnailSize size) {
        // The URI's authority picks the cached client and its path names the file whose thumbnail
        // is requested.
        GetThumbnailBuilder builder=ClientCache.getClient(uri.getAuthority()).files().getThumbnailBuilder(uri.getPath());
        DbxDownloader download;
        try {
            // start() sends the request; a DbxException ends the load with null.
            download=builder.withSize(size).start();
        }
        catch(DbxException e) {
            return null;
        }
        InputStream stream=new BufferedInputStream(download.getInputStream());
        // decodeStream returns null for bytes that are not an image, and that null is returned
        // unchanged.
        Bitmap bitmap=BitmapFactory.decodeStream(stream);
        try {
            // The bitmap is already decoded, so a failing close is ignored.
            stream.close();
        }
        catch(IOException ignore) {
        }
        return bitmap;
    }

    /**
     * Loads a thumbnail from Google Drive.
     */
    public static Bitmap loadDriveThumbnail(Context context, Uri uri) {
        // The file ID is taken from the last path segment and the account name from the authority.
        String fileId=uri.getLastPathSegment();
        String accountName=uri.getAuthority();
        Drive drive;
        File info;
        try {
            drive=DriveServices.getDrive(context, accountName);
            // Only the thumbnailLink field is requested, the one value this method uses.
            info=drive.files().get(fileId).setFields("thumbnailLink").execute();
        }
        catch(UserRecoverableAuthIOException e) {
            DriveServices.showNotification(context, e.getIntent());
            return null;
        }
        catch(IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
            return null;
        }
        String thumbnailLink=info.getThumbnailLink();
        // Files without a thumbnail link yield null without a second request.
        if(thumbnailLink==null) return null;
        HttpResponse response;
        try {
            GenericUrl url=new GenericUrl(thumbnailLink);
            // Building the request from the Drive service's factory applies the same credentials
            // as the metadata call.
            com.google.api.client.http.HttpRequest request=drive.getRequestFactory().buildGetRequest(url);
            response=request.execute();
        }
        catch(UserRecoverableAuthIOException e) {
            DriveServices.showNotification(context, e.getIntent());
            return null;
        }
        catch(IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
            return null;
        }
        InputStream stream;
        try {
            stream=new BufferedInputStream(response.getContent());
        }
        catch(IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
            return null;
        }
        Bitmap bitmap=BitmapFactory.decodeStream(stream);
        try {
            stream.close();
        }
        catch(IOException ignore) {
        }
        return bitmap;
    }

    /**
     * Loads a thumbnail from OneDrive (Microsoft Graph API).
     */
    public static Bitmap loadGraphThumbnail(Uri uri, String size) {
        GraphServiceClient graphClient=OneDriveClient.getClient();
        // No client means no thumbnail.
        if(graphClient==null) return null;
        List options=new LinkedList();
        // The requested size is sent to the service as the size query option.
        options.add(new QueryOption("size", size));
        ThumbnailSetCollectionRequest thumbnails=graphClient.drive()
                .root()
                .itemWithPath(uri.getPath())
                .thumbnails()
                .buildRequest(options);
        ThumbnailSetCollectionPage sets;
        try {
            sets=thumbnails.get();
        }
        catch(ClientException e) {
            return null;
        }
        List<ThumbnailSet> thumbnailSets=sets.getCurrentPage();
        // Only the first set of the first page is used, and from it only the large variant's URL.
        if(thumbnailSets.isEmpty()) return null;
        ThumbnailSet thumbnailSet=thumbnailSets.get(0);
        if(thumbnailSet==null) return null;
        String url=thumbnailSet.large.url;
        if(url==null) return null;
        InputStream stream;
        try {
            // The thumbnail URL is opened with a plain URL stream, outside the Graph client.
            stream=new BufferedInputStream(new URL(url).openStream());
        }
        catch(IOException e) {
            Log.d("ObjectPreviewHelper", e.getLocalizedMessage(), e);
            return null;
        }
        Bitmap bitmap=BitmapFactory.decodeStream(stream);
        try {
            stream.close();
        }
        catch(IOException ignore) {
        }
        return bitmap;
    }
}
