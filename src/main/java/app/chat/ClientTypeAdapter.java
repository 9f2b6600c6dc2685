/*
 * Shows client accounts in a RecyclerView, along with placeholder rows marked by reserved ids.
 * getItemViewType maps id -100 to view type 1 and id -200 to type 2; every other entry is type 0.
 * onCreateViewHolder inflates the add-account layout for types 1 and 2 and the regular layout
 * otherwise, and each holder keeps its type. At bind time a type-0 holder shows the name, a type
 * description and a selected or unselected look, decided by comparing the entry with the
 * repository's current client. Types 1 and 2 get a tinted icon and fixed texts.
 */
package app.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.client.ClientInfoRepository;
import app.ui.recyclerdecor.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ClientTypeAdapter extends BaseListAdapter {
    /**
     * Null until setClients runs; getItemCount, getItemViewType and bind each treat null as an
     * empty list.
     */
    private List<ClientInfo> clients;
    private final Context context;

    public ClientTypeAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getItemCount() {
        if (clients != null) {
            return clients.size();
        } else {
            return 0;
        }
    }

    // Entries with these reserved negative ids are "add" placeholders, not real accounts.
    @Override
    public int getItemViewType(int position) {
        // A null list or a null entry falls through to type 0, the regular client row. For
        // example, an entry with id -200 yields 2, which onCreateViewHolder maps to the
        // add-account layout.
        if (clients != null) {
            ClientInfo clientInfo = clients.get(position);
            if (clientInfo != null) {
                switch (clientInfo.getId()) {
                    case -100: {
                        return 1;
                    }
                    case -200: {
                        return 2;
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns a ClientViewHolder for every view
        // type.
        this.bindClientViewHolder((ClientViewHolder) holder, position);
    }

    public void bindClientViewHolder(ClientViewHolder holder, int position) {
        // Marking the holder non-recyclable keeps the RecyclerView from putting it back in its
        // pool to reuse for other positions.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    @Override
    public ClientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View fakeView;
        // Both layouts feed the same holder class, and findViewById returns null for any id a
        // layout lacks. The holder's fields can therefore be null depending on the view type.
        switch (viewType) {
            case 1:
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // attachToRoot is false because the RecyclerView adds the item view to the parent
                // itself.
                fakeView = inflater.inflate(R.layout.layout_client_type_add_acc_view, parent, false);
                break;
            }
            default: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                fakeView = inflater.inflate(R.layout.layout_client_type_view, parent, false);
            }
        }
        return new ClientViewHolder(fakeView, viewType);
    }

    public void setClients(List<ClientInfo> clients) {
        // A null argument becomes an empty list, so the field is non-null after any call. The
        // given list is kept by reference, and no change notification is sent here.
        this.clients = clients == null ? new ArrayList<>() : clients;
    }

    public class ClientViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView clientTypeName;
        private final TextView clientTypeDesc;
        private final ImageView fakeAccountImage;
        private final TextView fakeAccountTitle;
        private final TextView fakeAccountDesc;
        /**
         * Set once from onCreateViewHolder's viewType; bind uses it to choose between the client
         * path and the placeholder path.
         */
        private final int viewType;

        public ClientViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            rootView = view.findViewById(R.id.root_view);
            clientTypeName = view.findViewById(R.id.client_type_name);
            clientTypeDesc = view.findViewById(R.id.client_type_desc);
            fakeAccountImage = view.findViewById(R.id.fake_account_img);
            fakeAccountTitle = view.findViewById(R.id.fake_account_title);
            fakeAccountDesc = view.findViewById(R.id.fake_account_desc);
        }

        private void bindClientType(ClientInfo clientInfo) {
            clientTypeName.setText(clientInfo.getName());

            // This local shadows the TextView field of the same name, so the field is reached
            // through this. below.
            final int clientTypeDesc;
            // ENTITY clients get the entity text. Any other type gets the family text when the
            // client has employees or is a family account for a simple user, and the individual
            // text otherwise.
            switch (clientInfo.getClientType()) {
                case ENTITY: {
                    clientTypeDesc = R.string.activity_balance_item_client_type_entity;
                    break;
                }
                default: {
                    if (clientInfo.hasEmployees() || clientInfo.isFamilyAccountForSimpleUser()) {
                        clientTypeDesc = R.string.nav_item_favorites_family_msg;
                    } else {
                        clientTypeDesc = R.string.activity_balance_item_client_type_individual;
                    }
                }
            }
            this.clientTypeDesc.setText(clientTypeDesc);
        }

        private void bindSelection(ClientInfo clientInfo,
                                   ClientInfo currentClient) {
            // With no current client, the background and text colors are left as the layout
            // defined them.
            if (currentClient == null) {
                return;
            }

            // Only the entry equal to the current client gets the accent colors and the selected
            // background; every other row gets the unselected look.
            if (currentClient.equals(clientInfo)) {
                rootView.setBackgroundResource(R.drawable.rounded_corners_background_account);
                clientTypeName.setTextColor(ContextCompat.getColor(context, R.color.accent));
                clientTypeDesc.setTextColor(ContextCompat.getColor(context, R.color.accent));
            } else {
                rootView.setBackgroundResource(R.drawable.rounded_corners_background_account_unselected);
                clientTypeName.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                clientTypeDesc.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
            }
        }

        private void bindFakeAccountImage() {
            final int fakeAccountDrawableRes;
            // Only types 1 and 2 have an icon. Type 0, or a missing image view, returns before the
            // tint call, leaving the image untouched.
            switch (viewType) {
                case 1: {
                    if (fakeAccountImage == null) {
                        return;
                    }
                    fakeAccountDrawableRes = R.drawable.ic_add_family;
                    break;
                }
                case 2: {
                    if (fakeAccountImage == null) {
                        return;
                    }
                    fakeAccountDrawableRes = R.drawable.ic_pre_screen_position_pin_edit_default;
                    break;
                }
                default: {
                    return;
                }
            }
            // Tinted with the same toolbar action color that unselected client rows use for their
            // text.
            final Drawable fakeAccountDrawable = BitmapUtils.tintDrawableWithColor(context, fakeAccountDrawableRes, R.color.auth_view_toolbar_action_color);
            fakeAccountImage.setImageDrawable(fakeAccountDrawable);
        }

        private void bindFakeAccountText() {
            final int fakeAccountTitleRes;
            switch (viewType) {
                case 1: {
                    fakeAccountTitleRes = R.string.favorite_addr_activity_new_addr_add;
                    break;
                }
                case 2: {
                    fakeAccountTitleRes = R.string.sp_trans_incorrect_time_hint_btn_msg;
                    break;
                }
                default: {
                    fakeAccountTitleRes = 0;
                }
            }
            // 0 stands for "no title", so the title is set only for types 1 and 2. The description
            // is written on every call.
            if (fakeAccountTitleRes != 0) {
                fakeAccountTitle.setText(fakeAccountTitleRes);
            }
            fakeAccountDesc.setText(R.string.nav_item_favorites_family_msg);
        }

        void bind(int pos) {
            // A null list or an out-of-range position binds nothing and leaves the views as
            // inflated.
            if (clients == null || (pos < 0 || pos >= clients.size())) {
                return;
            }

            final ClientInfo clientInfo = clients.get(pos);
            // Read on each bind, so the selection highlight reflects the current client at the
            // time the row is bound.
            final ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo != null) {
                // Both paths register the row click with the same position through
                // BaseListAdapter's bindClick.
                if (viewType == 0) {
                    bindClientType(clientInfo);
                    bindSelection(clientInfo, currentClient);
                    bindClick(rootView, pos);
                } else {
                    bindFakeAccountImage();
                    bindFakeAccountText();
                    bindClick(rootView, pos);
                }
            }
        }
    }
}
