/*
 * Class loading creates the single static ScopeHolder, backed by a new ProviderFactory given
 * argument 5.
 */
package app.util;

import c.ProviderFactory;

import java.util.HashSet;

public abstract class ConstantsHolderH {
  
  public static final b9.ScopeHolder holder;
  
  static {
    new HashSet<>();
    ProviderFactory providerFactory = new ProviderFactory(5);
    holder = new b9.ScopeHolder(providerFactory);
  }
}
