package app.actiondata;

import android.text.TextUtils;

import app.crypto.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class VariableRegistry
{
    /**
     * Shared by every instance: counters, selections and pendingSelections are static, while each
     * instance keeps its own listener stack.
     */
    private static final String TAG = "b";
    private Stack<ContentCallback> listeners = new Stack<>();
    private static Map counters = new HashMap();
    public static Map selections = new HashMap();
    private static Map pendingSelections = new HashMap<>();

    public static VariableRegistry getInstance()
    {
        return VariableRegistry.InstanceHolder.instance;
    }

    public void addListener(ContentCallback p_listener)
    {
        listeners.add(p_listener);
    }

    public void checkListeners()
    {
        listeners.empty();
    }

    /**
     * Stack iteration runs from the first added listener to the last. Null entries are skipped.
     */
    public void notifyCleared(String p_path)
    {
        Iterator i_0 = listeners.iterator();
        while ( i_0.hasNext() )
        {
            ContentCallback callback = (ContentCallback) i_0.next();
            if(callback != null)
            {
                callback.onPageUnavailable(p_path);
            }
        }
    }

    public void notifyRemoved(String p_path)
    {
        Iterator i_0 = listeners.iterator();
        while ( i_0.hasNext() )
        {
            ContentCallback callback = (ContentCallback) i_0.next();
            if(callback != null)
            {
                callback.onPageAvailable(p_path);
            }
        }
    }

    /**
     * Sets the counter for the key, replacing any existing value
     * @param p_key
     * @param p_count
     */
    public void putCounter(final String p_key, final int p_count)
    {
        if(counters.containsKey(p_key))
        {
            counters.remove(p_key);
        }
        counters.put(p_key, p_count);
    }

    /**
     * Removes the counter for the key
     * @param p_key
     */
    public void removeCounter(final String p_key)
    {
        counters.remove(p_key);
    }

    /**
     *  Empty counter map
     */
    public void clearCounters()
    {
        counters.clear();
    }

    /**
     * Remove variable key selections
     */
    public void removeSelection(String p_key)
    {
        if(!TextUtils.isEmpty(p_key))
        {
            selections.remove(p_key);
            notifyRemoved(p_key);
        }
    }

    /**
     * Removes every selection whose key contains p_matching as a substring. Listeners are told
     * once per removed key.
     */
    public void removeMatching(String p_matching)
    {
        if(TextUtils.isEmpty(p_matching)) return;

        Iterator i_0 = selections.entrySet().iterator();
        while(i_0.hasNext())
        {
            String key = (String)((Map.Entry)i_0.next()).getKey();
            if(key.contains(p_matching))
            {
                i_0.remove();
                notifyRemoved(key);
            }
        }
    }

    public void onVarChanged(final String p_varName)
    {
        notifyCleared(p_varName);
    }

    /**
     * Replaces the .${selected} token with the stored selection index, e.g. [0].
     * Returns an empty string when no selection is stored for the path.
     * */
    public String replaceSelectedIndex(String p_string)
    {
        String formatted = "";
        int idx = p_string.indexOf("${selected}");
        String pre = p_string.substring(0, (idx-1)); // Everything before the '.' that precedes ${selected}.
        String sSelected = new StringBuilder().append(pre).append("[selected]").toString();

        if(selections.containsKey(sSelected))
        {
            // Replace the generic .${selected} part of the variable with [index]
            String selectedToken = new StringBuilder().append(pre).append(".${selected}").toString();
            StringBuilder temp = new StringBuilder();
            String replacement = temp.append(pre).append("[").append(VariableRegistry.selections.get(sSelected)).append("]").toString();
            formatted = p_string.replace(selectedToken, replacement);
        }

        return formatted;
    }

    /**
     * Joins the dot-separated segments, adding counter indexes. A segment followed by a
     * ${selected} segment keeps its bare name so replaceSelectedIndex can still find it. Example:
     * counters a=1, b=3 turn "a.b.${selected}" into "a[1].b.${selected}".
     */
    public String resolveSelectedPath(final String p_string)
    {
        StringBuilder path = new StringBuilder();
        if(!TextUtils.isEmpty(p_string))
        {
            String paths[] = p_string.split("\\.");
            for (int i_0 = 0; i_0 < paths.length; i_0++)
            {
                 String name = paths[i_0];
                 name = withCounterIndex(name);

                if( i_0 + 1 < paths.length && paths[i_0 + 1].contains("${selected}"))
                {
                   name = paths[i_0];
                }

                path.append(name);

                if ( i_0 != paths.length - 1 )
                {
                    path.append(".");
                }
            }
        }

        return path.toString();
    }

    /**
     * Same as resolveSelectedPath, but the final segment stays bare. Example: counters a=1, b=3
     * turn "a.b" into "a[1].b".
     */
    public String resolvePathSegments(final String p_itemPath)
    {
        StringBuilder builder =  new StringBuilder();
        if(!TextUtils.isEmpty(p_itemPath))
        {
            String pathVars[] =  p_itemPath.split("\\.");
            for (int i_1 = 0; i_1 < pathVars.length; i_1++) {
                String name = pathVars[i_1];
                name = withCounterIndex(name);

                if( i_1 + 1 < pathVars.length && pathVars[i_1 + 1].contains("${selected}") )
                {
                     name = pathVars[i_1];
                }
                // The last segment is never indexed
                if ( i_1 == pathVars.length - 1 )
                {
                    name = pathVars[i_1];
                }
                builder.append(name);
                if ( i_1 != pathVars.length - 1 )
                {
                    builder.append(".");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Applies an operation to the selected index of a list and stores the result.
     * @param p_key operation (set, increment, decrement)
     * @param p_value operand of the operation
     * @param p_varName name of the list
     * @return true if a valid index was stored
     */
    public boolean setVariable(
            String p_key, String p_value, final String p_varName
            )
    {
        // p_varName and p_value must be non-null. Only p_key is null-checked. p_varName must not
        // contain ':', because storeSelection splits the stored entry on it.
        if ( p_key == null || p_varName.isEmpty() || p_value.isEmpty() )
        {
            return false;
        }

        int index;
        try
        {
            int value = Integer.parseInt(p_value);
            index = applyOperation(p_key, value, p_varName);

        }
        catch ( NumberFormatException p_ex)
        {
            Logger.warn(TAG, new StringBuilder().append("Value ").append(p_value).append(" is not a valid number!").toString());
            return false;
        }

        // A negative result from increment, decrement or set is rejected here, since
        // applyOperation only checks the upper bound.
        if ( index >= 0 )
        {
            storeSelection(new StringBuilder().append(p_varName).append("[selected]:").append(index).toString());
            return true;
        }

        return false;
    }

    /**
     * Performs an operation on the key value
     * @param key (set, increment, decrement)
     * @param p_value
     * @param p_varName used to reconstruct the key in the selections map.
     * @return the new index, or -1 if it is out of the list's range
     */
    private int applyOperation( final String key, final int p_value, final String p_varName)
    {
        // Example: list size 5 with stored index 3. "increment" 1 gives 4, "increment" 2 gives 5
        // and is rejected, "decrement" 4 gives -1 and is rejected by the caller.
        int listSize = AppDataStore.getInstance().getList(p_varName).size();
        if(listSize == 0)
        {
            return -1;
        }

        String strVal = getSelectionCount(new StringBuilder().append(p_varName).append("[selected]").toString());
        if ( strVal.isEmpty() )
        {
            // With no stored selection the operation is ignored, and p_value is used directly as
            // the index.
            return listSize > p_value ? p_value : -1;
        }

        int varValue = Integer.parseInt(strVal);
        int newIndex = -1;
        switch ( key )
        {
            case "increment":
                newIndex = varValue + p_value;
                break;

            case "decrement":
                newIndex = varValue - p_value;
                break;

            case "set":
                newIndex = p_value;
                break;

        }
        // An unrecognised key leaves newIndex at -1.
        return newIndex < listSize ? newIndex : -1;
    }

    /**
     * Returns the stored selection for the path as a string, or an empty string if there is none
     * @param p_varPath
     */
    public String getSelectionCount(final String p_varPath)
    {
        if(selections.containsKey(p_varPath))
        {
            // Expects an Integer value, which is what storeSelection writes.
            int val = (int)selections.get(p_varPath);
            StringBuilder builder = new StringBuilder();
            builder.append("");
            builder.append(val);

            return builder.toString();
        }
        return "";
    }

    /**
     * Map used to keep track of selections for json lists
     * @param p_data "key:index"
     */
    public void storeSelection(String p_data)
    {
        if(TextUtils.isEmpty(p_data)) return;

        // Input without ':' throws ArrayIndexOutOfBoundsException. A non-numeric index throws
        // NumberFormatException.
        String idx_0[] = p_data.split(":");
        selections.put(idx_0[0], Integer.parseInt(idx_0[1]));



        // A "messages" key (any case) is stored, but listeners are not notified.
        if(!TextUtils.isEmpty(idx_0[0]) && !idx_0[0].equalsIgnoreCase("messages"))
        {
            notifyRemoved(idx_0[0]);
        }
    }

    /**
     * Appends the counter as an index, e.g. name[2], if a counter exists for the name
     * @param p_varName
     * @return
     */
    public String withCounterIndex(final String p_varName)
    {
        // Example: a counter of 2 for "rows" gives "rows[2]".
        if(counters.containsKey(p_varName))
        {
            int count = (int)counters.get(p_varName);
            StringBuilder bbb = new StringBuilder();
            bbb.append(p_varName);
            bbb.append("[");
            bbb.append(count);
            bbb.append("]");

            return bbb.toString();
        }
        return p_varName;
    }

    /**
     * The holder is initialised on the first getInstance call. The JVM makes that initialisation
     * thread-safe.
     */
    private static abstract class InstanceHolder
    {
        public static final VariableRegistry instance = new VariableRegistry();
    }

    /**
     * Selections are kept. Only the most recently added listener is removed.
     */
    public void reset()
    {
        counters.clear();
        pendingSelections.clear();
        if (listeners.size() > 0)
        {
            listeners.pop();
        }
    }

}
