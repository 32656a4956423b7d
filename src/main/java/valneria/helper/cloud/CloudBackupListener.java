package valneria.helper.cloud;

/**
 * Result of a cloud step (login, register, backup, restore).
 */
public interface CloudBackupListener {
	public void onSuccess(String message);
	public void onFailure(String message);
}
