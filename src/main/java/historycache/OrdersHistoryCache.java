/*
 * Persists history data on disk under the app cache directory. Order items and crew records are
 * written with Java serialization, one file per key, into one folder, and bitmaps are written as
 * PNG files per key into another. Each entry point first makes sure its folder exists and rejects
 * an empty key, then builds the file path straight from the key, so keys double as file names.
 * Entries age out a week after their last write or touch: deleteExpired sweeps them, and saveEntry
 * either refreshes or rewrites them. Stored order items come back converted into an order-state
 * response.
 */
package historycache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.log.AppLogger;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.BillForState;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfoForState;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class OrdersHistoryCache {

    /**
     * Both folders are resolved once, when the class loads, so the application instance must
     * already exist the first time this class is used.
     */
    private final static File historyDir = new File(TaxophoneApplication.instance().getCacheDir(), "orders_history");
    private final static File photosDir = new File(TaxophoneApplication.instance().getCacheDir(), "orders_history_photos");

    // A cache file counts as expired once its modification time lies more than a week before the
    // current time.
    private boolean isExpired(long lastModified) {
        long now = System.currentTimeMillis();
        // Seven days in milliseconds is 604,800,000, which still fits in an int, so the int
        // multiplication does not overflow before it is widened to long.
        final long week = 1000 * 60 * 60 * 24 * 7;

        // For example, a file last modified 8 days ago gives lastModified + week one day before
        // now, so it is expired; at 6 days it is not.
        return lastModified + week < now;
    }

    /**
     * Creates only the last folder level and relies on the cache directory already existing. It
     * returns false when creation fails or is denied, so callers skip their work.
     */
    private boolean ensureHistoryDir() {
        if (!historyDir.exists()) {
            try {
                return historyDir.mkdir();
            } catch (SecurityException e) {
                AppLogger.getInstance().logException(e);
            }
            return false;
        }

        return true;
    }

    private boolean ensurePhotosDir() {
        if (!photosDir.exists()) {
            try {
                return photosDir.mkdir();
            } catch (SecurityException e) {
                AppLogger.getInstance().logException(e);
            }
            return false;
        }

        return true;
    }

    /**
     * The folder is ensured before the key is checked, so even an empty key can cause the folder
     * to be created.
     */
    private boolean isKeyUsable(String key) {
        return ensureHistoryDir() && !TextUtils.isEmpty(key);
    }

    private boolean isPhotoKeyUsable(String key) {
        return ensurePhotosDir() && !TextUtils.isEmpty(key);
    }

    /**
     * Removes every history file whose modification time is more than a week old. A folder that
     * cannot be listed, or an empty one, leaves nothing to do, and failed deletions are ignored.
     */
    void deleteExpired() {
        if (!ensureHistoryDir())
            return;

        File[] files = historyDir.listFiles();

        if (files == null || files.length == 0)
            return;

        for (File file : files) {
            if (isExpired(file.lastModified())) {
                file.delete();
            }
        }
    }

    /**
     * Deletes all photo files whatever their age, since photos have no expiry of their own.
     */
    public void clearPhotos() {
        if (!ensurePhotosDir())
            return;

        File[] files = photosDir.listFiles();

        if (files == null || files.length == 0)
            return;

        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Returns null for an unusable key, for a missing file, or when the read fails with an I/O or
     * class-not-found error, which is only logged.
     */
    CrewInfo readCrewInfo(String key) {
        if (!isKeyUsable(key))
            return null;

        File file = new File(historyDir, key);

        FileInputStream fis = null;
        ObjectInputStream ois = null;

        CrewInfo crew = null;

        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                crew = (CrewInfo) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }

            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return crew;
    }

    /**
     * Unlike readCrewInfo, this returns null only for an unusable key. A missing or unreadable
     * file still yields an empty response through toOrderState.
     */
    OrderForStateResponse readOrderState(String key) {
        if (!isKeyUsable(key))
            return null;

        File file = new File(historyDir, key);

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        OrdersHistoryItem orderItem = null;

        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                ois = new ObjectInputStream(fis);
                orderItem = (OrdersHistoryItem) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }

            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return toOrderState(orderItem);
    }

    /**
     * Checks the photo by fully decoding it and returns its absolute path only when a non-empty
     * bitmap results. A missing file raises an exception that is logged, and the method returns
     * null.
     */
    public String getPhotoPath(String key) {
        if (!isPhotoKeyUsable(key))
            return null;

        File file = new File(photosDir, key);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            Bitmap bitmap = BitmapFactory.decodeStream(fis);

            if (bitmap != null && bitmap.getByteCount() > 0)
                return file.getAbsoluteFile().toString();

        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return null;
    }

    /**
     * Serializes the entry into a file named by the key. The entry must be serializable, or
     * writeObject throws and the failure is only logged.
     */
    void saveEntry(Object entry, String key) {
        if (!isKeyUsable(key))
            return;

        File file = new File(historyDir, key);

        if (file.exists()) {
            // A still valid entry is only touched, an expired one gets rewritten.
            if (!isExpired(file.lastModified())) {
                // Touching the file resets the week, so an entry saved repeatedly never expires.
                // Its stored content is not replaced with the new entry until the file has aged
                // out.
                file.setLastModified(System.currentTimeMillis());
                return;
            }

            file.delete();
        }

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(entry);
        } catch (IOException e) {
            AppLogger.getInstance().logException(e);
        } finally {
            // The object stream is closed before the file stream so that its buffered data is
            // flushed into the file.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * An existing file with the same key is kept as it is and its path returned, so a new bitmap
     * for that key is not written until the file is removed, for example by clearPhotos. Returns
     * null only for an unusable key or when writing throws.
     */
    public String savePhoto(Bitmap bitmap, String key) {
        if (!isPhotoKeyUsable(key))
            return null;

        File file = new File(photosDir, key);

        FileOutputStream fos = null;

        try {
            if (!file.exists()) {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }

            return file.getAbsoluteFile().toString();

        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        }

        return null;
    }

    /**
     * Returns true when the file is already absent, so callers can treat that as deleted. Returns
     * false for an unusable key or when deletion fails or is denied.
     */
    boolean deleteEntry(String key) {
        if (!isKeyUsable(key))
            return false;

        File file = new File(historyDir, key);

        if (!file.exists())
            return true;

        try {
            return file.delete();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Maps a cached history item to an order-state response. With no item or no details it returns
     * an empty response rather than null.
     */
    private OrderForStateResponse toOrderState(OrdersHistoryItem item) {
        OrderForStateResponse orderState = new OrderForStateResponse();

        if (item == null)
            return orderState;

        OrderDetails details = item.getHistoryItemDetails();

        if (details == null)
            return orderState;

        orderState.setOrderId(item.getOrderId());

        // Addresses, requirements and the track are copied only when non-empty; otherwise those
        // fields stay unset.
        if (item.getAddresses() != null && !item.getAddresses().isEmpty())
            orderState.setAddresses(item.getAddresses());

        orderState.setCrewGroup(details.getCrewGroupId());

        // Crew info is always attached, even when the details hold no crew data.
        CrewInfoForState crewInfo = new CrewInfoForState();
        crewInfo.setCrewId(details.getCrewId());
        crewInfo.setDriverId(details.getDriverId());
        crewInfo.setDriverPhone(details.getPhone());
        crewInfo.setDriverInfo(details.getDriverInfo());
        crewInfo.setPartnerInfo(details.getPartnerInfo());

        orderState.setCrewInfo(crewInfo);

        orderState.setState(item.getState());
        orderState.setAbortReason(details.getAbortReason());

        if (details.getFeedback() != null) {
            orderState.setFeedback(new Feedback(details.getFeedback().getRating(),
                    details.getFeedback().getComment(),
                    details.getFeedback().getAttributes(),
                    details.getFeedback().getPhotos()));
        }

        if (details.getRequirements() != null && !details.getRequirements().isEmpty())
            orderState.setRequirements(details.getRequirements());

        OrderHistoryPaymentOptions paymentOptions = details.getPaymentOptions();

        // The bill is attached only when payment options exist; otherwise it stays unset.
        BillForState billForState = new BillForState();

        if (paymentOptions != null) {
            billForState.setSum(paymentOptions.getTotalSum());
            billForState.setCashSum(paymentOptions.getCashSum());
            billForState.setCashlessSum(paymentOptions.getCashlessSum());
            billForState.setBonusSum(paymentOptions.getBonusSum());
            billForState.setBankCardSum(paymentOptions.getCardSum());
            billForState.setTripTime(paymentOptions.getTripTime());
            billForState.setTripDistance(paymentOptions.getTripDistance());

            orderState.setBill(billForState);
        }

        if (!TextUtils.isEmpty(details.getClientName())) {
            orderState.setClientName(details.getClientName());
        }

        if (!TextUtils.isEmpty(details.getClientType())) {
            orderState.setClientType(details.getClientType());
        }

        if (item.getOrderTrack() != null && !item.getOrderTrack().isEmpty()) {
            orderState.setOrderTrack(item.getOrderTrack());
        }

        orderState.setClientId(details.getClientId());

        return orderState;
    }
}
