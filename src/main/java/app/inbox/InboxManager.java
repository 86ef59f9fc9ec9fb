/*
 * Mirrors the Marketing Cloud inbox into the app's persisted data store and carries out the inbox
 * commands that ActionRouter forwards. reloadInbox, openMessage and loadInbox each ask the SDK for
 * a ready instance through MarketingCloudSdk.requestSdk, finish the action with "success" and
 * return its result data. The ready callbacks then run refreshMessages, markMessageRead or
 * deleteMessage. Those callbacks share the static marketingCloudSdk, unreadCount and messageMap:
 * refreshMessages fills messageMap with id-to-message entries and recounts unread messages. The
 * read and delete paths can act only on ids that a refresh has already put into the map.
 */
package app.inbox;

import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.analytics.AnalyticsManager;
import com.salesforce.marketingcloud.messages.inbox.InboxMessage;
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager;

import app.crypto.Logger;

import app.actiondata.AppDataStore;
import app.actiondata.DataList;
import app.actiondata.JsonData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.quaridor.ccmd.data.tools.DataTools;
import com.quaridor.ccmd.ui.CcmdActionHandler;

/**
 * Manages the Salesforce Marketing Cloud (SFMC) Inbox, synchronizing messages
 * between the SFMC SDK and the local AppDataStore.
 *
 * <p>All SFMC SDK access is deferred via
 * {@link MarketingCloudSdk#requestSdk(MarketingCloudSdk.WhenReadyListener)}.</p>
 */
public abstract class InboxManager implements InboxMessageManager.InboxResponseListener {
    /**
     * Overwritten with the instance handed to each ready callback before that callback uses it, so
     * each callback's null check tests the value it was just given.
     */
    public static MarketingCloudSdk marketingCloudSdk;
    /**
     * Number of non-deleted, unread messages counted during the last non-empty refresh; it is
     * stored as unReadMessagesCount.
     */
    private static int unreadCount;
    /**
     * Raw map from message id to the InboxMessage object taken from a refresh. Refreshes add
     * entries, deletes remove them, and mark-read only reads them.
     */
    private static HashMap messageMap = new HashMap();
    public static final InboxManagerCompanion companion = new InboxManagerCompanion(null);

    /**
     * The access* methods and the companion getters and setters read and write the same static
     * fields, so changes made through one path are seen through the other.
     */
    public static final HashMap accessMessageMap() {
        return messageMap;
    }

    public static final int accessUnreadCount() {
        return unreadCount;
    }

    public static final void accessSetUnreadCount(int unreadCount) {
        InboxManager.unreadCount = unreadCount;
    }

    /**
     * Companion object holding inbox state and all SFMC SDK interaction logic.
     */
    public static final class InboxManagerCompanion {
        private InboxManagerCompanion() {
        }

        public InboxManagerCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final MarketingCloudSdk getMarketingCloudSdk() {
            return InboxManager.marketingCloudSdk;
        }

        public final void setMarketingCloudSdk(MarketingCloudSdk marketingCloudSdk) {
            InboxManager.marketingCloudSdk = marketingCloudSdk;
        }

        public final HashMap getMessageMap() {
            return InboxManager.messageMap;
        }

        public final int getUnreadCount() {
            return InboxManager.unreadCount;
        }

        public final void setUnreadCount(int i) {
            InboxManager.unreadCount = i;
        }

        /**
         * Requests an inbox refresh and reports success to CCMD.
         *
         * @param action the CCMD action handler for reporting results
         * @return the action's {@link JsonData} load data
         */
        public final JsonData reloadInbox(CcmdActionHandler action) {
            JsonData resultData;
            int i;
            // Integer.parseInt("0") is zero, so the else branch always runs. The refresh is
            // requested and the action finished with i set to 14, which then selects the action's
            // result data as the return value.
            if (Integer.parseInt("0") != 0) {
                i = 11;
            } else {
                requestRefresh();
                action.finish("success");
                i = 14;
            }
            if (i != 0) {
                resultData = action.getResultData();
            } else {
                resultData = null;
            }
            return resultData;
        }

        /**
         * The refresh outcome is neither awaited nor reported here; the stored MessageData changes
         * only when the ready callback runs refreshMessages.
         */
        public final void requestRefresh() {
            MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                @Override
                public final void ready(MarketingCloudSdk marketingCloudSdk) {
                    InboxManager.companion.refreshMessages(marketingCloudSdk);
                }
            });
        }

        /**
         * Fetches all inbox messages from SFMC and persists them to {@link AppDataStore}.
         *
         * <p>Messages are stored under the {@code "MessageData"} key in {@code persist}
         * storage with an {@code "unReadMessagesCount"} field.</p>
         */
        private static final void refreshMessages(MarketingCloudSdk it) {
            InboxManagerCompanion inboxManagerCompanion = companion;
            // The callback's instance is stored first, so the null check below also covers a null
            // delivery from the SDK.
            inboxManagerCompanion.setMarketingCloudSdk(it);
            if (marketingCloudSdk != null) {
                // optJSONObject returns null for a missing key, so a missing RegistrationManager
                // or current_registration object just logs "null" instead of throwing.
                JSONObject jSONObjectOptJSONObject = inboxManagerCompanion.getMarketingCloudSdk().getSdkState().optJSONObject("RegistrationManager");
                AppDataStore appDataStore = null;
                JsonData emptyData = null;
                JSONObject currentRegistration = jSONObjectOptJSONObject != null ? jSONObjectOptJSONObject.optJSONObject("current_registration") : null;
                String str = "0";
                int parseInt = Integer.parseInt("0");
                int i = 4;
                String str2 = "35";
                String logLine;
                String str3;
                int i2;
                if (parseInt != 0) {
                    logLine = null;
                    str3 = "0";
                    i2 = 4;
                } else {
                    logLine = "Current Registration = " + currentRegistration;
                    i2 = 15;
                    str3 = "35";
                }
                MarketingCloudSdk sdk;
                if (i2 != 0) {
                    Logger.e("SFMC", logLine);
                    sdk = inboxManagerCompanion.getMarketingCloudSdk();
                    str3 = "0";
                } else {
                    sdk = null;
                }
                List<InboxMessage> list;
                if (Integer.parseInt(str3) != 0) {
                    list = null;
                } else {
                    // As with the other parseInt("0") guards, the else branch runs, so list is the
                    // SDK's current message list, deleted ones included.
                    list = sdk.getInboxMessageManager().getMessages();
                }
                String key = "MessageData";
                // On an empty list the else branch stores an empty JsonData under MessageData,
                // replacing any messages persisted by an earlier refresh.
                if (!list.isEmpty()) {
                    int i3;
                    DataList dataList;
                    String str4;
                    if (Integer.parseInt("0") != 0) {
                        i3 = 11;
                        dataList = null;
                        str4 = "0";
                    } else {
                        dataList = new DataList();
                        str4 = "35";
                        i3 = 9;
                    }
                    if (i3 != 0) {
                        str4 = "0";
                    } else {
                        inboxManagerCompanion = null;
                        dataList = null;
                    }
                    List<InboxMessage> messages;
                    if (Integer.parseInt(str4) != 0) {
                        messages = null;
                    } else {
                        // The count restarts at zero and rises once per non-deleted unread
                        // message. For example, three messages where one is deleted, one read and
                        // one unread end with a count of 1.
                        inboxManagerCompanion.setUnreadCount(0);
                        messages = list;
                    }
                    for (InboxMessage item : messages) {
                        InboxMessage inboxMessage2 = Integer.parseInt("0") != 0 ? null : item;
                        // Deleted messages are kept out of both the stored list and messageMap,
                        // but they are still logged after this block.
                        if (!inboxMessage2.deleted()) {
                            JsonData jsonData2 = new JsonData();
                            int i4;
                            String str5;
                            if (Integer.parseInt("0") != 0) {
                                i4 = 6;
                                jsonData2 = null;
                                str5 = "0";
                            } else {
                                // title, subject and message all receive the subject text; no
                                // other message body is read here.
                                jsonData2.putString("title", inboxMessage2.subject());
                                i4 = 15;
                                str5 = "35";
                            }
                            if (i4 != 0) {
                                jsonData2.putString("subject", inboxMessage2.subject());
                                str5 = "0";
                            }
                            if (Integer.parseInt(str5) == 0) {
                                jsonData2.putString("message", inboxMessage2.subject());
                            }
                            // The send date is stored as its String.valueOf text rather than as a
                            // number.
                            jsonData2.putString("sentTimestamp", String.valueOf(inboxMessage2.sendDateUtc()));
                            // messageStatus is 1 for a read message and 0 for an unread one, and
                            // only the unread branch bumps unreadCount.
                            if (inboxMessage2.read()) {
                                jsonData2.putInt("messageStatus", 1);
                            } else {
                                jsonData2.putInt("messageStatus", 0);
                                InboxManagerCompanion inboxManagerCompanion2 = companion;
                                inboxManagerCompanion2.setUnreadCount(inboxManagerCompanion2.getUnreadCount() + 1);
                            }
                            jsonData2.putString("richMessageURL", inboxMessage2.url());
                            if (Integer.parseInt("0") == 0) {
                                jsonData2.putString("messageID", inboxMessage2.id());
                            }
                            // A map entry replaces any earlier object with the same id, so
                            // markMessageRead and deleteMessage work on the object from the latest
                            // refresh that listed it.
                            Map<String, InboxMessage> map = companion.getMessageMap();
                            String str6 = Integer.parseInt("0") != 0 ? null : inboxMessage2.id();
                            map.put(str6, inboxMessage2);
                            dataList.add(jsonData2);
                        }
                        // Every message in the SDK list is logged, whether or not it was stored.
                        Logger.e("SFMC", inboxMessage2.toString());
                    }
                    // The stored object holds one messages entry per non-deleted message in SDK
                    // list order, plus the unread count. In the example above that is two entries
                    // and unReadMessagesCount 1.
                    JsonData jsonData3 = new JsonData();
                    if (Integer.parseInt("0") != 0) {
                        jsonData3 = null;
                        str2 = "0";
                    } else {
                        jsonData3.putList("messages", dataList);
                        i = 3;
                    }
                    if (i != 0) {
                        // i was set to 3 just before, so this branch runs and str keeps "0", which
                        // makes the next step fetch the AppDataStore instance.
                        jsonData3.putInt("unReadMessagesCount", companion.getUnreadCount());
                    } else {
                        str = str2;
                    }
                    if (Integer.parseInt(str) != 0) {
                        key = null;
                    } else {
                        appDataStore = AppDataStore.getInstance();
                    }
                    // Written to persist storage under MessageData, the same key that the
                    // selected-message expression in loadInbox and openMessage resolves against.
                    appDataStore.putData(key, jsonData3, "persist");
                } else {
                    if (Integer.parseInt("0") != 0) {
                        str2 = "0";
                    } else {
                        // unreadCount is not touched on this path, so it keeps the value from the
                        // last non-empty refresh.
                        Logger.e("SFMC", "No messages.");
                        i = 5;
                    }
                    AppDataStore store;
                    if (i != 0) {
                        store = AppDataStore.getInstance();
                    } else {
                        store = null;
                        key = null;
                        str = str2;
                    }
                    store.putData(key, Integer.parseInt(str) == 0 ? new JsonData() : emptyData, "persist");
                }
                return;
            }
            // Reached only when the callback delivered null; nothing is written, so the previously
            // stored MessageData stays as it was.
            Logger.e("SFMC", "MarketingCloudSdk not initialized");
        }

        /**
         * Deletes the inbox message identified by {@code id} via the SFMC inbox message manager
         * and removes it from the local message map.
         */
        private static final void deleteMessage(String id, MarketingCloudSdk it) {
            InboxManagerCompanion inboxManagerCompanion = companion;
            // The static field is set from the callback argument before being tested, in the same
            // order as refreshMessages.
            inboxManagerCompanion.setMarketingCloudSdk(it);
            if (marketingCloudSdk == null) {
                Logger.e("SFMC", "Delete Message - MarketingCloudSdk not initialized");
                return;
            }
            MarketingCloudSdk sdk = inboxManagerCompanion.getMarketingCloudSdk();
            String str = "0";
            int i;
            String str2;
            InboxMessageManager inboxMessageManager;
            HashMap map;
            if (Integer.parseInt("0") != 0) {
                i = 10;
                str2 = "0";
                inboxMessageManager = null;
                map = null;
            } else {
                inboxMessageManager = sdk.getInboxMessageManager();
                map = inboxManagerCompanion.getMessageMap();
                str2 = "40";
                i = 11;
            }
            Object obj;
            if (i != 0) {
                // Looks the message up by the resolved id. An id missing from the map, because no
                // refresh has run or it was already removed, yields null.
                obj = map.get(id);
            } else {
                obj = null;
                str = str2;
            }
            // The SDK delete runs only for a mapped message. The map removal below runs either way
            // and has no effect for an unknown id.
            if (Integer.parseInt(str) == 0 && obj != null) {
                inboxMessageManager.deleteMessage((InboxMessage) obj);
            }
            inboxManagerCompanion.getMessageMap().remove(id);
        }

        /**
         * Deletes the selected message from SFMC and refreshes the inbox.
         *
         * @param action the CCMD action handler for reporting results
         * @return the action's {@link JsonData} load data
         */
        public final JsonData loadInbox(CcmdActionHandler action) {
            MarketingCloudSdk.WhenReadyListener whenReadyListener;
            JsonData resultData = null;
            String str;
            String str2 = "0";
            String str3 = "1";
            String string;
            int i;
            if (Integer.parseInt("0") != 0) {
                i = 15;
                string = "0";
                str = null;
            } else {
                string = "1";
                // The expression reads the messageID of the selected entry in the persisted
                // MessageData.messages list that refreshMessages wrote.
                str = "|~ MessageData.messages[selected].messageID ~|";
                i = 9;
            }
            if (i != 0) {
                // The id is resolved now, before the SDK callback, so the callback acts on the
                // message that was selected when the command arrived.
                final String messageId = DataTools.resolveExpression(str, null);
                whenReadyListener = new MarketingCloudSdk.WhenReadyListener() {
                    @Override
                    public final void ready(MarketingCloudSdk marketingCloudSdk) {
                        InboxManager.companion.deleteMessage(messageId, marketingCloudSdk);
                    }
                };
                i = 0;
                string = "0";
            } else {
                i += 8;
                whenReadyListener = null;
            }
            if (Integer.parseInt(string) != 0) {
                i += 12;
                str3 = string;
            } else {
                // The delete callback is requested before the refresh callback. The action is then
                // finished with "success" no matter how either of them turns out.
                MarketingCloudSdk.requestSdk(whenReadyListener);
                requestRefresh();
                i += 6;
            }
            if (i != 0) {
                // Trace: i is 9, becomes 0 after the listener is built and 6 after the requests.
                // Because it is nonzero, finish runs and str2 stays "0", so the action's result
                // data is returned.
                action.finish("success");
            } else {
                str2 = str3;
            }
            if (Integer.parseInt(str2) == 0) {
                resultData = action.getResultData();
            }
            return resultData;
        }

        /**
         * Marks the specified inbox message as read in SFMC and tracks an open analytics event,
         * unless it is already read.
         */
        private static final void markMessageRead(String id, MarketingCloudSdk it) {
            InboxManagerCompanion inboxManagerCompanion = companion;
            inboxManagerCompanion.setMarketingCloudSdk(it);
            if (marketingCloudSdk == null) {
                Logger.e("SFMC", "Read Message - MarketingCloudSdk not initialized");
                return;
            }
            HashMap map = inboxManagerCompanion.getMessageMap();
            String str = "0";
            Object message = null;
            Object obj = Integer.parseInt("0") != 0 ? null : map.get(id);
            // An id not in messageMap (no refresh yet) and already-read messages return here, so
            // the open event is tracked only for unread ones.
            if (obj == null || ((InboxMessage) obj).read()) {
                return;
            }
            MarketingCloudSdk sdk = inboxManagerCompanion.getMarketingCloudSdk();
            String str2 = "9";
            int i;
            String str3;
            InboxMessageManager inboxMessageManager;
            HashMap map2;
            if (Integer.parseInt("0") != 0) {
                i = 9;
                str3 = "0";
                inboxMessageManager = null;
                map2 = null;
            } else {
                // setMessageRead and trackInboxOpenEvent both receive the object fetched from
                // messageMap under the same id that passed the unread check.
                inboxMessageManager = sdk.getInboxMessageManager();
                map2 = inboxManagerCompanion.getMessageMap();
                str3 = "9";
                i = 8;
            }
            int i2;
            Object obj2;
            if (i != 0) {
                obj2 = map2.get(id);
                i2 = 0;
                str3 = "0";
            } else {
                i2 = 8 + i;
                obj2 = null;
            }
            if (Integer.parseInt(str3) != 0) {
                i2 += 15;
                str2 = str3;
            } else {
                inboxMessageManager.setMessageRead((InboxMessage) obj2);
                i2 += 15;
            }
            AnalyticsManager analyticsManager;
            if (i2 != 0) {
                analyticsManager = inboxManagerCompanion.getMarketingCloudSdk().getAnalyticsManager();
            } else {
                analyticsManager = null;
                str = str2;
            }
            if (Integer.parseInt(str) == 0) {
                message = inboxManagerCompanion.getMessageMap().get(id);
            }
            analyticsManager.trackInboxOpenEvent((InboxMessage) message);
        }

        /**
         * Marks the selected message as read and refreshes the inbox.
         *
         * @param action the CCMD action handler for reporting results
         * @return the action's {@link JsonData} load data
         */
        public final JsonData openMessage(CcmdActionHandler action) {
            MarketingCloudSdk.WhenReadyListener whenReadyListener;
            JsonData resultData = null;
            String str;
            String str2 = "0";
            String str3 = "42";
            String string;
            int i;
            if (Integer.parseInt("0") != 0) {
                i = 13;
                string = "0";
                str = null;
            } else {
                string = "42";
                // Same selected-message expression as loadInbox, resolved against the persisted
                // MessageData list.
                str = "|~ MessageData.messages[selected].messageID ~|";
                i = 14;
            }
            if (i != 0) {
                // Resolved before the SDK callback, so a later change of selection does not change
                // which message is marked read.
                final String messageId = DataTools.resolveExpression(str, null);
                whenReadyListener = new MarketingCloudSdk.WhenReadyListener() {
                    @Override
                    public final void ready(MarketingCloudSdk marketingCloudSdk) {
                        InboxManager.companion.markMessageRead(messageId, marketingCloudSdk);
                    }
                };
                i = 0;
                string = "0";
            } else {
                i += 5;
                whenReadyListener = null;
            }
            if (Integer.parseInt(string) != 0) {
                i += 6;
                str3 = string;
            } else {
                // Mark-read is requested ahead of the refresh that rebuilds messageStatus and
                // unReadMessagesCount from the SDK's message list.
                MarketingCloudSdk.requestSdk(whenReadyListener);
                requestRefresh();
                i += 6;
            }
            if (i != 0) {
                // Trace: i goes from 14 to 0 after the listener is built, then to 6, so finish
                // runs and str2 stays "0". The action's result data is therefore returned.
                action.finish("success");
            } else {
                str2 = str3;
            }
            if (Integer.parseInt(str2) == 0) {
                resultData = action.getResultData();
            }
            return resultData;
        }
    }
}
