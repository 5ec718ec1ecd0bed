package com.tm.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.tm.monitoring.CoreMediator;
import com.tm.permission.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Management class for text messages which should be sent
 * Inject custom text messages by store(SharedMessage)
 * Text messages are stored in internal memory and are serialized during message preparation
 * */
public class MessageStore {

    //Access synchronization
    private final static Object lock = new Object();

    //Storage
    @NonNull
    List<SharedMessage> messages = new ArrayList<>();

    //Memory stored byte
    @VisibleForTesting
    int totalSize = 0;

    /**
     * Read once in the constructor. While false, store() drops every message.
     */
    @VisibleForTesting
    boolean enabled = false;

    private Context context;

    //Released once the background load has finished
    private final CountDownLatch loadDone = new CountDownLatch(1);

    public MessageStore() {
        context = CoreMediator.getContext();
        FeatureFlags flags = CoreMediator.getPermissions();
        if (flags != null) {
            enabled = flags.isExtDataEnabled();
        }
        // Loading runs on its own thread, so restored messages may still arrive after the
        // constructor returns.
        loadFromFile();
    }

    /**
     * Entrance point to store text messages
     * @param message
     */
    void store(SharedMessage message) throws Exception {
        if (!enabled) {
            return;
        }

        awaitLoad();
        synchronized (lock) {
            // An existing key is replaced rather than duplicated, so keys stay unique in the list.
            SharedMessage existing = findMessage(message.key);
            if (existing != null) {
                replaceMessage(message, existing);
            } else if (checkCapacity(message.size())) {
                addMessage(message);
                if (message.persistence == SharedMessage.Persistence.PERSISTENT) {
                    saveMessage(message);
                }
            }
        }
    }

    /**
     * Just update storage
     * @param message
     */
    private void addMessage(@NonNull SharedMessage message) {
        synchronized (lock) {
            messages.add(message);
            totalSize += message.size();
        }
    }

    /**
     * Remove message and reduce memory consumption
     * @param message
     */
    private void removeMessage(SharedMessage message) {
        synchronized (lock) {
            SharedMessage existing = findMessage(message.key);
            if (existing != null) {
                messages.remove(existing);
                totalSize -= existing.size();
            }
        }
    }

    /**
     * Updates the message
     * With {@link com.tm.util.SharedMessage.Persistence#PERSISTENT} the persistent store will be updated too
     * @param newMessage
     * @param oldMessage
     * @throws Exception
     */
    private void replaceMessage(@NonNull SharedMessage newMessage, @NonNull SharedMessage oldMessage) throws Exception {
        // Only growth counts against capacity, so a shorter replacement always passes. Example:
        // 18,000 stored, old 500 and new 1,200 checks 18,700.
        if (checkCapacity(Math.max(newMessage.size() - oldMessage.size(), 0))) {
            synchronized (lock) {
                removeMessage(oldMessage);
                addMessage(newMessage);
                // The file is rebuilt from the list so that it holds exactly the current
                // PERSISTENT messages.
                rewritePersistent();
            }
        }
    }

    /**
     * Verify that the store is not full
     * @param additionalSize
     * @return
     * @throws Exception
     */
    private boolean checkCapacity(int additionalSize) throws Exception {
        // The limit is 20,000 characters of key plus value across all messages. Example: totalSize
        // 19,990 plus a 20-character message throws.
        if (totalSize + additionalSize > 20_000) {
            throw new Exception("Maximum sharepoint capacity reached.");
        }
        return true;
    }

    /**
     * Serialize the messages into the report builder
     * Single messages will be purged
     * @param report
     */
    public void appendTo(StringBuilder report) {
        awaitLoad();
        synchronized (lock) {
            if (report != null) {
                String storedMessages = serialize();
                if (!TextUtils.isEmpty(storedMessages)) {
                    report.append(storedMessages);
                }
                // Pruning runs even when nothing was appended, so an ONLY_ONCE message goes out in
                // at most one report.
                pruneOnceMessages();
            }
        }
    }

    /**
     * Single sent messages will be purged afterwards. Messages are sent once by default
     */
    @VisibleForTesting
    void pruneOnceMessages() {
        // Only TO_EACH_MESSAGE messages survive. The file is deleted first and rebuilt from the
        // survivors, or stays absent when none remain.
        if (!messages.isEmpty()) {
            List<SharedMessage> left = new ArrayList<>();
            int leftSize = 0;
            for (SharedMessage message : messages) {
                if (message.sendPolicy == SharedMessage.SendPolicy.TO_EACH_MESSAGE) {
                    left.add(message);
                    leftSize += message.size();
                }
            }
            deleteStoreFile();
            messages.clear();
            totalSize = 0;
            if (!left.isEmpty()) {
                messages = left;
                totalSize = leftSize;
                rewritePersistent();
            }
        }
    }

    /**
     * Serialize substring with messages
     * @return plain substring with messages contained in "MPSH{}" container
     */
    private String serialize() {
        // An empty store yields "" so appendTo adds nothing. Otherwise the output reads
        // MPSH{v{1}key{base64}key{base64}...}.
        if (!messages.isEmpty()) {
            StringBuilder out = new StringBuilder();
            out.append("MPSH{");
            out.append("v{1}");
            for (SharedMessage message : messages) {
                out.append(message.serialize());
            }
            out.append("}");
            return out.toString();
        }
        return "";
    }

    /**
     * Delete store file and write PERSISTENT messages into new file, to update the file with recent changes.
     */
    private void rewritePersistent() {
        deleteStoreFile();
        for (SharedMessage message : messages) {
            if (message.persistence == SharedMessage.Persistence.PERSISTENT) {
                saveMessage(message);
            }
        }
    }

    /**
     * Store passed message in internal storage
     * The key is stored as is, the send policy is prepended to the value as one byte
     *
     * @param message {@link com.tm.util.SharedMessage#persistence} must be {@link com.tm.util.SharedMessage.Persistence#PERSISTENT}
     */
    private void saveMessage(SharedMessage message) {
        byte[] rawKey = message.key.getBytes();
        byte[] rawValue = message.value.getBytes();
        // The policy is saved as its enum ordinal, so reordering SendPolicy changes the meaning of
        // files already written.
        byte type = (byte) (message.sendPolicy.ordinal());
        //Prepend to the value
        byte[] data = new byte[rawValue.length + 1];
        //One byte
        data[0] = type;
        //Rest
        System.arraycopy(rawValue, 0, data, 1, data.length - 1);

        byte[] record = FileStore.packRecord(rawKey, data);
        if(record != null) {
            FileStore.writeFile(record, "ro_extmeta.dat");
        }
    }

    /**
     * Restore messages from store
     * Method to restore previously with {@link com.tm.util.SharedMessage.Persistence#PERSISTENT} injected message objects.
     */
    private void loadFromFile() {
        // A failure in one entry is reported and only that entry is skipped. The others still
        // load.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is read and restored in one step, so that a message stored and sent
                // meanwhile does not come back from the file.
                synchronized (MessageStore.lock) {
                    try {
                        byte[] data = FileStore.readFile("ro_extmeta.dat");
                        if (data != null && data.length > 0) {
                            HashMap<String, ByteArrayOutputStream> restoredMessage = FileStore.unpackRecords(data);
                            if (restoredMessage != null) {
                                for (Map.Entry<String, ByteArrayOutputStream> combined : restoredMessage.entrySet()) {
                                    try {
                                        SharedMessage message = new SharedMessage();
                                        message.persistence = SharedMessage.Persistence.PERSISTENT;
                                        message.key = combined.getKey();

                                        //Find policy/extract it
                                        byte[] rawValueWithPolicy = combined.getValue().toByteArray();
                                        //First byte is policy
                                        byte policy = rawValueWithPolicy[0];
                                        // Reverses saveMessage: the first byte is the SendPolicy
                                        // ordinal and the remaining bytes are the value.
                                        message.sendPolicy = SharedMessage.SendPolicy.values()[policy];
                                        //The rest is value
                                        byte[] rawValue = new byte[rawValueWithPolicy.length - 1];
                                        System.arraycopy(rawValueWithPolicy, 1, rawValue, 0, rawValue.length);
                                        message.value = new String(rawValue);

                                        // Restored entries skip both the enabled flag and the capacity
                                        // check. A key stored meanwhile is newer and stays alone.
                                        if (findMessage(message.key) == null) {
                                            messages.add(message);
                                            totalSize += message.size();
                                        }
                                    } catch (Exception ec) {
                                        CoreMediator.reportException(ec);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        CoreMediator.reportException(e);
                    } finally {
                        loadDone.countDown();
                    }
                }
            }
        }).start();
    }

    private void awaitLoad() {
        try {
            loadDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @VisibleForTesting
    void deleteStoreFile() {
        context.deleteFile("ro_extmeta.dat");
    }

    @Nullable
    private SharedMessage findMessage(String key) {
        synchronized (lock) {
            for (SharedMessage candidate : messages) {
                if (candidate.key.equals(key)) {
                    return candidate;
                }
            }
        }
        return null;
    }
}
