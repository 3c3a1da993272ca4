/*
 * Reads the account's storage quota, and on request its user details, through the Drive about
 * endpoint, then saves them to the local database. Both methods fill one Account held for the
 * object's life and return the status field inherited from DriveBase. Status is set to 1 once the
 * data is read; on any exception handleError runs and the status is returned as it stands.
 */
package com.garralin.folder.drive;

import android.content.Context;

import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.User;
import com.garralin.folder.database.Account;
import com.garralin.folder.database.OwnerDao;

/**
 * 드라이브 계정의 쿼터와 사용자 정보를 가져온다.
 */

class AccountFetcher extends DriveBase {
    /**
     * Both methods reuse this one Account, so after fetchAccount a later fetchQuota still carries
     * the email, name and photo read earlier.
     */
    private Account account = null;

    AccountFetcher(Context c){
        super(c);
        account = new Account();
    }

    /**
     * 계정의 쿼터 정보를 가져와 저장한다.
     *
     * @return 성공 시 1
     */
    int fetchQuota(){
        try {

            // Only storageQuota is requested, so the returned About has no user data.
            About about = drive.about().get().setFields("storageQuota").execute();

            // A null response is turned into an exception so it goes through the same handleError
            // path as a failed request.
            if (about == null){
                throw new IllegalArgumentException();
            }

            About.StorageQuota quota = about.getStorageQuota();
            account.driveSize = quota.getLimit();
            account.usageSize = quota.getUsage();
            account.trashSize = quota.getUsageInDriveTrash();
            status = 1;

            accountDao.updateSizes(accountName, account.driveSize, account.usageSize, account.trashSize);
        }
        catch (Exception e){
            handleError(e, null, 0);
        }
        return status;
    }

    /**
     * 계정의 쿼터 정보, 이메일 주소를 가져와 반환한다.
     *
     * @return 성공 시 1
     */
    int fetchAccount(){
        try {

            About about = drive.about().get().setFields("storageQuota, user").execute();
            // The root folder id is looked up before the null check, so a failure here also ends
            // in handleError with no database write.
            String rootId = getFile("root").getId();

            if (about == null){
                throw new IllegalArgumentException();
            }

            About.StorageQuota quota = about.getStorageQuota();
            account.driveSize = quota.getLimit();
            account.usageSize = quota.getUsage();
            account.trashSize = quota.getUsageInDriveTrash();

            User user = about.getUser();
            account.email = user.getEmailAddress();
            account.name = user.getDisplayName();
            account.photo = user.getPhotoLink();
            account.rootId = rootId;

            accountDao.insertAccount(account);

            //설정 페이지의 이메일 리스트에 저장
            OwnerDao ownerDao = new OwnerDao(context);
            ownerDao.insertOwner(account.email, account.name, account.photo);
            status = 1;
        }
        catch (Exception e){
            handleError(e, null, 0);
        }
        return status;
    }
}
