/*
 * Orders account history items newest first by comparing the create time text in reverse, then the
 * operation id in reverse.
 */
package comparators;

import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;

import java.util.Comparator;

/**
 * Newest operation first. The server's create time is the compact yyyyMMddHHmmss text, whose
 * character order is its time order; equal or missing times fall back to the newer operation id.
 */
public class AccountHistoryComparator implements Comparator<AccountHistoryItem> {

    @Override
    public int compare(AccountHistoryItem first, AccountHistoryItem second) {
        String firstTime = first.getCreateTime() != null ? first.getCreateTime() : "";
        String secondTime = second.getCreateTime() != null ? second.getCreateTime() : "";
        // Reversed operands give descending order; a missing time becomes empty text, which sorts
        // below any time, so such items end up last.
        int byTime = secondTime.compareTo(firstTime);
        return byTime != 0 ? byTime : Integer.compare(second.getOperationId(), first.getOperationId());
    }
}
