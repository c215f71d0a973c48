package com.miletec.monstergauge.serv;

import com.miletec.cruzplus.serv.ICruzplusService;

/** The monster gauge service offers the members of the cruzplus service it wraps (MonsterGaugeServiceWrapper). */
public interface IMonsterGaugeService extends ICruzplusService {
}
