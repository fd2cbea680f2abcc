/*
 * Requests the native engine can make of the Samsung store, each naming a transaction. A false
 * return means the request was refused, as the store's tests show when the activity has not yet
 * been started.
 */
package cz.talriria.bor3.store;

/*
 * The store's calls that the native engine makes; each answer comes back through the store's native methods.
 */
public interface ISamsungRequest
{
	public boolean requestInit(int transaction);
	public boolean requestItemInformationList(int transaction, int itemFrom, int itemTo);
	public boolean requestPurchasedItemInformationList(int transaction, int itemFrom, int itemTo);
	public boolean requestPurchaseItem(int transaction, String itemId);
	public boolean isManagedBy(String installer);
	public String getDetailsUri(String packageName);
}
