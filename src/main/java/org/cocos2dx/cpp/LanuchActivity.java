/*
 * At startup, compares the app's version name with one cached in a file, wipes the downloaded
 * update tree when they differ, unpacks the zip packages listed in a completed download.json into
 * files/update, then loads the native library (preferring a copy under files/update) and, after a
 * short delay, starts AppActivity. The order matters: the version check runs first so stale
 * updates are deleted before extraction, and extraction runs before library loading so a freshly
 * unpacked .so is loaded in the same launch.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.AppsFlyer.AppsFlyerHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanuchActivity extends Activity{
    
	/**
	 * Relative to getFilesDir(); holds download.json and the zip packages until they are
	 * extracted.
	 */
	public static final String TEMP_PATH = "/update/temp";	
    public static final String CACHE_MAJOR_VERSION_FILE = "Launch_Major_Version.pb";
    /**
     * Relative to getFilesDir(); when this file exists it is loaded instead of the packaged
     * library.
     */
    public static final String Cache_LibCocos2dxcpp_SO = "/update/lib/armeabi/libcocos2dcpp.so";
    
    /**
     * Delay in milliseconds passed to postDelayed before AppActivity is started.
     */
    private static int SPLASH_TIME_OUT = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppsFlyerHelper.startTracking(this);
        
        //1.check cache major version
        CheckCacheMajorVersion();
        
        // 2.unzip resource compress pkg, download.json -> path array complete
        unzipResource();
        
        // 3.load cache lib, file exist, direct load cocos2dc++.so
        onLoadNativeLibraries();
        
        // The three steps above are synchronous, so this runnable only fires after they have all
        // finished.
        new Handler().postDelayed(new Runnable() {
 
            /*
             * Showing splash screen with a timer.
             */
 
            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(LanuchActivity.this, AppActivity.class);
                startActivity(i);
 
                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
        
       
    }
    
    /*
     * check launch major version, if diff clear old launch resource path
     */
    protected void CheckCacheMajorVersion()
    {
    	try {
    		String strFileDirectory = getFilesDir().getAbsolutePath();
    		String strMajorVersionFilePathString = strFileDirectory 
    			+ "/" + CACHE_MAJOR_VERSION_FILE;
    		// Stays true unless the cached file exists and its content matches the current
    		// version, so a missing file counts as a first launch.
    		Boolean bFirstLaunch = true;
    		ApplicationInfo applicationInfo = getApplicationInfo();
    		String strPackageNameString = applicationInfo.packageName;
            String pVersion = "";
            try {
                PackageInfo pkg;
                PackageManager pm = getPackageManager();
                pkg = pm.getPackageInfo(strPackageNameString, 0);
                pVersion = pkg.versionName;
                System.out.println("----------CURRENT_MAJOR_VERSTION:"+pVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
            //check launch major version
    		File verstionFile = new File(strMajorVersionFilePathString);
    		if(verstionFile.exists())
    		{
    			InputStreamReader read = new InputStreamReader(new FileInputStream(verstionFile), "utf8");
                BufferedReader bufferedReader = new BufferedReader(read);
                // Only the first line of the cached file is compared.
                String lineTxt = bufferedReader.readLine();
                read.close();
                
                //cache version is same with cuurent version,not first launch
                if (lineTxt != null && lineTxt.equals(pVersion)) 
                {
					bFirstLaunch = false;
				}
                else 
                {
					//first launch, delete launch major version file
					verstionFile.delete();
				}    			
    		}
    		
    		// Wiping files/update also removes update/temp and any cached .so, so the later steps
    		// start from a clean tree; the version file sits outside it and is rewritten with the
    		// current version.
    		if (bFirstLaunch) 
    		{
				// first launch, delete launch resource path
				String strResourceDirectory = strFileDirectory + "/update";
				File pUpdateDirectory = new File(strResourceDirectory);				
				deleteFolderOrFile(pUpdateDirectory);
				
				// create new version file, save current version info
				FileWriter fileWriter = new FileWriter(verstionFile);
				fileWriter.write(pVersion);// write information into cache launch major version
				fileWriter.close();				
			}
		} catch (Exception e) {
		}
    }
    
    /**
     * Deletes depth-first, children before the parent, because File.delete fails on a non-empty
     * directory; a path that does not exist matches neither branch and is left alone.
     */
    protected void deleteFolderOrFile(File file) 
    {
        if (file.isFile()) {
        	file.delete();
        } 
        else if (file.isDirectory()) 
        {
            File[] childFile = file.listFiles();
            // listFiles returns null on an I/O error, in which case only the directory itself is
            // attempted.
            if (childFile == null || childFile.length == 0) {
            	file.delete();
                return;
            }
            for (File f : childFile) {
            	deleteFolderOrFile(f);
            }

            file.delete();
        }        
    }
    
    protected void onLoadNativeLibraries(){
    	try {
    	    //libcocos2dcpp.so
    		String strLibrarySO = getFilesDir().getAbsolutePath()
   			   + Cache_LibCocos2dxcpp_SO;
    	    File soFile = new File(strLibrarySO);
    	    // Without a cached copy, the name comes from the manifest meta-data
    	    // android.app.lib_name; a null metaData throws here and is caught below.
    	    if (!soFile.exists()) {
    	        ApplicationInfo ai = getPackageManager()
    	                .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
    	        String libName = ai.metaData.getString("android.app.lib_name");
    	        System.loadLibrary(libName);
    	    }
    	    else {
    	        // Link failures are Errors rather than Exceptions, so the catch below does not
    	        // intercept them.
    	        System.load(strLibrarySO);	
    	    }
    	    
    	} catch (Exception e) {
    	    e.printStackTrace();
    	}
    }
    
    /*
     * read download.json
     */
    protected void unzipResource()
    {
    	try {
			//1.read download.json
    		String pDownloadPath = getFilesDir().getAbsolutePath()
   				   + TEMP_PATH + "/download.json";
    		File pDownloadJson = new File(pDownloadPath);
    		// Without download.json nothing is extracted and the temp directory is kept.
    		if (pDownloadJson.exists()) {
    			JSONObject json = new JSONObject(readFile(pDownloadPath));
    			// Expects {"path":[{"zip":"name"},...],"complete":bool}; a missing key throws
    			// JSONException, which the outer catch handles.
    			JSONArray pValue = json.getJSONArray("path");
    			boolean pIsComplete = json.getBoolean("complete");
    			//2.unzip compress pkg if path file complete
    			if (pIsComplete) {
    				for (int i = 0; i < pValue.length(); i++) {
    					JSONObject pObject = (JSONObject) pValue.get(i);
    					String pPath = getFilesDir().getAbsolutePath() 
    							+ TEMP_PATH + "/"+ pObject.getString("zip");
    					
    					File pDownloadFile = new File(pPath);
    					// Listed packages that are not on disk are skipped.
    					if (pDownloadFile.exists()) 
    					{
    						// unzip wraps I/O errors in a RuntimeException, which the outer catch
    						// takes, so the remaining packages are skipped and temp is not
    						// deleted.
    						unzip(pPath, getFilesDir().getAbsolutePath()+"/update");
						}					
    					
					}	
    				
    				//3.delete temp directory, for cache space
    				String strTempDirectory = getFilesDir().getAbsolutePath()+TEMP_PATH;
    				File pTempDirectory = new File(strTempDirectory);
    				deleteFolderOrFile(pTempDirectory);
				}
							
			}    		
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Joins lines without separators, which is enough for JSON; on an error it returns whatever
     * was read before the failure.
     */
    protected String readFile(String path) {
	    BufferedReader reader = null;
	    String laststr = "";
	    try {
	        FileInputStream fileInputStream = new FileInputStream(path);
	        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
	        reader = new BufferedReader(inputStreamReader);
	        String tempString = null;
	        while ((tempString = reader.readLine()) != null) {
	            laststr += tempString;
	        }
	        reader.close();
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (Exception e2) {
	                e2.printStackTrace();
	            }
	        }
	    }
	    return laststr;
	}
    
    /**
	 * @param sourcePath
	 *            zip file path
	 * @param targetDir
	 *            dest absolute path
	 */
    protected void unzip(String sourcePath, String targetDir) {
		BufferedOutputStream dest = null;
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(sourcePath));
			// The trailing separator stops a sibling such as "update2" from matching the "update"
			// prefix; an entry "../x" resolves outside the root and is skipped.
			String targetRoot = new File(targetDir).getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(targetDir, entry.getName());
				// skip entries that would be written outside the target directory
				if (!file.getCanonicalPath().startsWith(targetRoot)) {
					continue;
				}
				if (entry.isDirectory()) {
					if (!file.exists()) {
						file.mkdirs();
					}
				} else {
					// Parent directories are created because a file entry may arrive without a
					// preceding directory entry.
					file.getParentFile().mkdirs();
					dest = new BufferedOutputStream(new FileOutputStream(file));
					byte data[] = new byte[10*1024];
					int count;
					
					// read returns -1 at the end of the current entry, not the end of the archive.
					while ((count = zis.read(data,0,data.length)) != -1) {
						dest.write(data, 0, count);
					}
					// Each output file is closed per entry; dest keeps the last stream so finally
					// can close it again.
					dest.close();
				}
				
			}
			zis.closeEntry();
			
	    } catch (IOException e) {
	      throw new RuntimeException(e);
	    }finally{
	      closeQuietly(zis, dest);
	    }
		
	}
    
    /**
     * Ignores IOException; since close stops at the first failure, closeables after a failing one
     * stay open.
     */
    protected void closeQuietly(Closeable... closeables) {
    	try {
    		close(closeables);
    	} catch (IOException e) {
    	}
    }
    
    /**
     * A null array or null elements are skipped.
     */
    protected void close(Closeable... closeables) throws IOException {
    	if (closeables != null) {
    		for (Closeable closeable : closeables) {
    			if (closeable != null) {
    				closeable.close();
    			}
    		}
    	}
    }
    
}
