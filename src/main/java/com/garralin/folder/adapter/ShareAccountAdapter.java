package com.garralin.folder.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.folder.R;
import com.garralin.folder.Utils.MediaUtils;
import com.garralin.folder.database.FolderDao;
import com.garralin.folder.database.Owner;

import java.util.ArrayList;

/**
 * 공유 폴더에 연결된 계정 리스트를 보여주는 데 사용되는 Adapter.
 *
 */
public class ShareAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int mode;         // 계정 리스트의 현재 모드 (0: 선택, 1: 상태 표시)
    private String folderPath = null;
    private FolderDao folderDao = null;
    private ArrayList<Owner> accounts = null;  // 계정 리스트
    private MediaUtils imageLoader = new MediaUtils();  // 계정 포토 이미지 로더

    /**
     * Adapter 생성자
     * @param accounts 계정 리스트
     * @param mode 계정 리스트의 현재 모드
     */
    public ShareAccountAdapter(FolderDao folderDao, ArrayList<Owner> accounts, int mode, String folderPath) {
        this.folderDao = folderDao;
        this.accounts = accounts;
        this.mode = mode;
        this.folderPath = folderPath;
    }

    @Override
    public int getItemCount() {
        // Unlike onBindViewHolder, this does not null-check accounts, so the constructor must
        // receive a non-null list.
        return this.accounts.size();
    }

    /**
     * 지정된 위치의 계정 정보를 홀더에 표시한다. 모드에 따라 선택 아이콘 또는 상태 아이콘을 보여준다.
     *
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShareAccountViewHolder accountHolder = (ShareAccountViewHolder)holder;
        if (this.accounts != null && this.accounts.size() > position) {
            Owner item = this.accounts.get(position);
            imageLoader.loadThumbnail(accountHolder.photo, item.photo, item.email);
            if (item.name == null) {
                accountHolder.nameText.setText("");
            } else {
                accountHolder.nameText.setText(item.name);
            }
            if (item.email == null) {
                accountHolder.emailText.setText("");
            } else {
                accountHolder.emailText.setText(item.email);
            }
            // mode 0 shows a toggleable checkbox and mode 1 shows a sync-state icon; any other
            // value leaves both icons as the recycled view had them.
            if (this.mode == 0) {   // 선택 모드 설정
                accountHolder.stateIcon.setVisibility(View.GONE);
                accountHolder.checkIcon.setVisibility(View.VISIBLE);
                if (item.checked == true) {
                    accountHolder.checkIcon.setImageResource(R.drawable.check_box_account);
                } else {
                    accountHolder.checkIcon.setImageResource(R.drawable.check_box_only_account);
                }
            } else if (this.mode == 1) {
                accountHolder.stateIcon.setVisibility(View.VISIBLE);
                accountHolder.checkIcon.setVisibility(View.GONE);
                // -1 marks "no icon chosen"; an added state outside -1..1 leaves the previous image
                // in place on a recycled view.
                int resId = -1;
                if (item.email != null) {
                    // Queries the DAO on every bind in state mode, on the UI thread;
                    // getShareAccount's result is dereferenced without a null check.
                    switch (folderDao.getShareAccount(item.email, this.folderPath).added) {
                        case -1: resId = R.drawable.account_warning; break;
                        case 0: resId = R.drawable.account_wait; break;
                        case 1: resId = R.drawable.account_ok; break;
                    }
                } else {
                    // An account without an email is always shown as a warning.
                    resId = R.drawable.account_warning;
                }
                if (resId != -1) {
                    accountHolder.stateIcon.setImageResource(resId);
                }
            }
        }
    }

    // Invoked when the RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent an item.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_account, parent, false);
        if (itemView != null) {
            return new ShareAccountViewHolder(itemView);
        } else {
            return null;
        }
    }

    /**
     * 리스트를 구성할 계정 아이템 뷰를 보관하는 ViewHolder 클래스이다.
     *
     */
    private class ShareAccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photo;     // 계정 포토 이미지
        TextView nameText;   // 계정의 개인 이름
        TextView emailText;  // 계정의 이메일
        ImageView stateIcon; // 공유 폴더의 현재 상태 표시용 아이콘
        ImageView checkIcon; // 선택 상태의 아이콘

        /**
         * 해당 항목의 객체를 생성한다. 객체 생성후 클릭에 대한 이벤트 리스너로 자신을 지정한다.
         *
         * @param view 항목을 구성할 View 객체
         */
        ShareAccountViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            this.photo = (ImageView)view.findViewById(R.id.ivAccountPhoto);
            this.nameText = (TextView)view.findViewById(R.id.tvAccountName);
            this.emailText = (TextView)view.findViewById(R.id.tvAccountEmail);
            this.stateIcon = (ImageView)view.findViewById(R.id.ivState);
            this.checkIcon = (ImageView)view.findViewById(R.id.ivCheck);
        }

        @Override
        public void onClick(View view) {
            int pos = this.getAdapterPosition();
            // pos can be NO_POSITION (-1) during a pending layout; such a click is ignored.
            if (pos < 0) return;
            Owner item = accounts.get(pos);
            int msgId = -1;
            if (mode == 0) {                  // 체크 아이템일 경우 선택 상태만 변경
                // The checked flag is toggled on the shared Owner itself, so the selection
                // lives in the caller's list and survives rebinding.
                item.checked = (item.checked == true)? false: true;
                if (item.checked == true) {
                    this.checkIcon.setImageResource(R.drawable.check_box_account);
                } else {
                    this.checkIcon.setImageResource(R.drawable.check_box_only_account);
                }
            } else if (mode == 1) {           // 리스트 아이템일 경우 현재 상태 메시지를 보여 준다.
                if (item.email != null) {
                    // Uses the same state mapping as the icon in onBindViewHolder, so the toast
                    // matches the shown icon.
                    switch (folderDao.getShareAccount(item.email, folderPath).added) {
                        case -1: msgId = R.string.share_error_account_dlg; break;
                        case 0: msgId = R.string.share_wait_account_dlg; break;
                        case 1: msgId = R.string.share_ok_account_dlg; break;
                    }
                } else {
                    msgId = R.string.share_error_account_dlg;
                }
                if (msgId != -1) {
                    Toast.makeText(stateIcon.getContext(), msgId, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
