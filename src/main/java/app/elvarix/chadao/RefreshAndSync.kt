package app.elvarix.chadao

// Refresh plan notifications, then sync when signed in.
internal suspend fun refreshAndSync(
    activity: MainActivity, user: UserData,
    account: Account, sync: Sync,
) {
    // The notification refresh runs whether or not the user is signed in.
    PlanNotify.refresh(activity.applicationContext, user)
    if (account.signedIn) {
        sync.sync(account, user)
    }
}
